/*
 * Bundles the worker scheduler, pending event store and config that pending event calls use, along
 * with a restricted flag. The static checks let callers fail early with IllegalStateException when
 * a component was never created.
 */
package measurement;

/** The measurement parts the pending event calls use. */
public class MeasurementRuntime {
    public final WorkerScheduler scheduler;
    public final PendingEventStore store;
    public final MeasurementConfig config;
    private final boolean restricted;

    public MeasurementRuntime(WorkerScheduler scheduler, PendingEventStore store, MeasurementConfig config,
            boolean restricted) {
        this.scheduler = scheduler;
        this.store = store;
        this.config = config;
        this.restricted = restricted;
    }

    /**
     * Fixed at construction; the tests expect a restricted runtime to store no pending event at
     * all.
     */
    public boolean isRestricted() {
        return restricted;
    }

    public static void checkScheduler(Object scheduler) {
        checkCreated(scheduler);
    }

    public static void checkStore(Object store) {
        checkCreated(store);
    }

    private static void checkCreated(Object component) {
        if (component == null) {
            throw new IllegalStateException("Component not created");
        }
    }
}
