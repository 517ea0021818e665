/*
 * Bridges androidx observers to Flutter or to a relay, choosing the behavior by the kind fixed at
 * construction. Kinds 0 and 1 turn a ServiceStatus or a ServiceEvent into a small map and hand it
 * to target as an EventSink. Any other kind passes the value unchanged to target as a ValueRelay.
 * Each kind must be paired with a target of the matching type, since target is cast without a
 * check.
 */
package app.vpn;

import app.checks.Checks;
import app.collections.ListUtils;
import app.collections.MapUtils;
import app.core.ValuePair;
import io.flutter.plugin.common.EventChannel.EventSink;
import app.relay.ValueRelay;
import app.status.ServiceAlert;
import app.status.ServiceStatus;

import android.util.Log;

import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.Map;

public final class EventForwarder implements Observer {
    /**
     * 0 forwards statuses, 1 forwards events, anything else relays raw values.
     */
    public final int kind;
    public final Object target;

    public EventForwarder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onChanged(Object obj) {
        Map map;
        switch (this.kind) {
            case 0: {
                ServiceStatus serviceStatus = (ServiceStatus) obj;
                Checks.checkNotNullParameter(serviceStatus, "it");
                Log.d("A/EventHandler", "new status: " + serviceStatus);
                String name = serviceStatus.name();
                // The status travels as its enum name, giving a one-entry map keyed "status".
                map = MapUtils.toMap(ListUtils.singletonList(new ValuePair("status", name)));
                break;
            }
            case 1: {
                ServiceEvent serviceEvent = (ServiceEvent) obj;
                // A null event is ignored and nothing reaches the sink.
                if (serviceEvent != null) {
                    Log.d("A/EventHandler", "new alert: " + serviceEvent);
                    ServiceAlert alert = serviceEvent.alert;
                    // Example: an event with no alert and no message yields a map holding only
                    // "status", since null-valued pairs are dropped below.
                    Iterable iterable = ListUtils.listOf(new ValuePair("status", serviceEvent.status.name()), new ValuePair("alert", alert != null ? alert.name() : null), new ValuePair("message", serviceEvent.message));
                    ArrayList list = new ArrayList();
                    // only entries that have a value are sent
                    for (ValuePair pair : (Iterable<ValuePair>) iterable) {
                        ValuePair copy = (String) pair.second != null ? new ValuePair(pair.first, pair.second) : null;
                        if (copy != null) {
                            list.add(copy);
                        }
                    }
                    map = MapUtils.toMap(list);
                    break;
                } else {
                    return;
                }
            }
            default: {
                ((ValueRelay) this.target).post(obj);
                return;
            }
        }
        EventSink eventSink = (EventSink) this.target;
        // With a null sink the map is dropped without error.
        if (eventSink != null) {
            eventSink.success(map);
        }
    }
}
