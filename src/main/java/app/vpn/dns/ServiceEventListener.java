package app.vpn.dns;

import app.status.ServiceStatus;

import core.EventType;

/**
 * Receives the core service's status changes and events through a CoreServiceConnection.
 */
public interface ServiceEventListener {
    void onStatusChanged(ServiceStatus status);

    void onEvent(EventType type, String jsonObject);
}
