/*
 * Building blocks for pending events. WorkerScheduler insists on one worker thread.
 * PendingEventStore keeps the event URI and its time in atomics. Flags are read from a config map
 * and fall back to their defaults.
 */
package measurement

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** Bound to its one [worker] thread. */
class WorkerScheduler(private val worker: Thread) {
    fun checkOnWorkerThread() {
        // Throws IllegalStateException on any other thread, including when the worker thread was
        // never started.
        check(Thread.currentThread() === worker) { "Call expected from worker thread" }
    }
}

class PendingEventStore {
    @JvmField
    val pendingEventUri = AtomicReference<String?>()

    /** Milliseconds; 0 when unset. */
    @JvmField
    val pendingEventTime = AtomicLong()
}

/** A flag named [name], worth [defaultValue] unless the config gives it. */
class MeasurementFlag(@JvmField val name: String, @JvmField val defaultValue: Long)

object MeasurementFlags {
    /** Milliseconds. */
    @JvmField
    val pendingEventTimeout = MeasurementFlag("measurement.pending_event_timeout", 1_800_000L)
}

/** Flag values by flag name. */
class MeasurementConfig(private val values: Map<String, Long>) {
    /**
     * With no entry for the timeout flag this returns its default of 1_800_000 ms, which is 30
     * minutes.
     */
    fun getLong(appId: String?, flag: MeasurementFlag): Long = values[flag.name] ?: flag.defaultValue
}
