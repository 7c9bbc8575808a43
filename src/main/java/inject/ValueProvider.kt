/*
 * Supplies a value of type T on each get call.
 */
package inject

interface ValueProvider<T> {
    fun get(): T
}
