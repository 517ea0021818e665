package com.solvinix.client.bg;

import app.status.ServiceStatus;
import app.vpn.dns.ServiceEventListener;

import com.solvinix.client.CoreServiceCallbackStub;

import core.EventType;

/**
 * The callback a CoreServiceConnection registers with the service: hands each status and event,
 * sent as ordinals, to its listener.
 */
public final class ServiceCallback extends CoreServiceCallbackStub {
    private final ServiceEventListener listener;

    public ServiceCallback(ServiceEventListener listener) {
        this.listener = listener;
        attachInterface(this, "com.solvinix.client.IServiceCallback");
    }

    @Override
    public void onStatusChanged(int status) {
        listener.onStatusChanged(ServiceStatus.values()[status]);
    }

    @Override
    public void onEvent(int type, String content) {
        listener.onEvent(EventType.values()[type], content);
    }
}
