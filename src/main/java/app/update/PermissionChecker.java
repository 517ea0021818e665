package app.update;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import androidx.core.content.ContextCompat;

import com.solvinix.client.MainActivity;
import com.solvinix.client.bg.VPNService;

/**
 * Starts the core service from outside the app's screens.
 */
public abstract class PermissionChecker {
    public static void launchIntent(Context context, Intent intent) {
        // Only an activity can ask for the VPN permission, so while VPN mode still needs it the
        // app opens instead.
        if (VPNService.class.getName().equals(intent.getComponent().getClassName()) && VpnService.prepare(context) != null) {
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            ContextCompat.startForegroundService(context, intent);
        }
    }
}
