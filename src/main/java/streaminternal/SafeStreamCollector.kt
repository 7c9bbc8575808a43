/*
 * Whoever runs the collection must call releaseIntercepted when it ends, including when it fails.
 * Only then does a collector the producer kept reject later emits.
 */
package streaminternal

import stream.StreamCollector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/**
 * Passes each value on to [collector] while the collection runs in [collectContext]; a value
 * emitted in another context, or after [releaseIntercepted], throws IllegalStateException.
 */
class SafeStreamCollector<T>(
    private val collector: StreamCollector<T>,
    private val collectContext: CoroutineContext
) : StreamCollector<T> {
    /**
     * Volatile so that a release on one thread is seen by an emit on another.
     */
    @Volatile
    private var released = false

    override suspend fun emit(value: T) {
        check(!released) { "Emission after the collection ended" }
        // The whole context must match, so switching dispatcher with withContext fails this check.
        check(coroutineContext == collectContext) { "Emission from another coroutine context" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
