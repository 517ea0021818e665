package app.status;

/**
 * Why the core service could not start; sent by name in an EventType.Alert event.
 */
public enum ServiceAlert {
    RequestVPNPermission,
    EmptyConfiguration
}
