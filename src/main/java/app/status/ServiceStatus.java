package app.status;

/**
 * State of the core service. The binder sends it as its ordinal, so the order is fixed.
 */
public enum ServiceStatus {
    Stopped,
    Starting,
    Started,
    Stopping
}
