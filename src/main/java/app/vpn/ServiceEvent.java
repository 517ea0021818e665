/*
 * Value object describing one service update: a required status, plus an optional alert and
 * message. equals, hashCode and toString all cover the three fields, with null alert or message
 * treated as a value of its own. EventForwarder turns it into a map for Flutter, sending only the
 * fields that are set.
 */
package app.vpn;

import app.checks.Checks;
import app.status.ServiceAlert;
import app.status.ServiceStatus;
import app.text.StringUtils;

public final class ServiceEvent {
    public final ServiceAlert alert;
    public final String message;
    public final ServiceStatus status;

    public ServiceEvent(ServiceStatus status, ServiceAlert alert, String message) {
        // status is the one required field; alert and message may be null.
        Checks.checkNotNullParameter(status, "status");
        this.status = status;
        this.alert = alert;
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServiceEvent)) {
            return false;
        }
        ServiceEvent serviceEvent = (ServiceEvent) obj;
        // The enum fields compare by identity, which is exact for enum constants.
        if (this.status != serviceEvent.status) {
            return false;
        }
        if (this.alert != serviceEvent.alert) {
            return false;
        }
        if (!Checks.areEqual(this.message, serviceEvent.message)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = this.status.hashCode() * 31;
        ServiceAlert serviceAlert = this.alert;
        int i = 0;
        // Combines fields as ((status * 31) + alert) * 31 + message, with a null alert or message
        // counting as 0.
        int hashCode2 = (hashCode + (serviceAlert == null ? 0 : serviceAlert.hashCode())) * 31;
        String str = this.message;
        if (str != null) {
            i = str.hashCode();
        }
        return hashCode2 + i;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ServiceEvent(status=");
        sb.append(this.status);
        sb.append(", alert=");
        sb.append(this.alert);
        sb.append(", message=");
        return StringUtils.appendClosing(sb, this.message, ")");
    }
}
