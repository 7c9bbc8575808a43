/*
 * Suspending stream interfaces: collect delivers values by calling the collector's emit.
 */
package stream

interface StreamCollector<T> {
    suspend fun emit(value: T)
}

interface ValueStream<T> {
    suspend fun collect(collector: StreamCollector<T>)
}
