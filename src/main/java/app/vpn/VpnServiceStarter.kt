/*
 * Starts the tunnel service after syncing the cached service mode and, in VPN mode, getting VPN
 * permission. The normalised mode is compared with a cached value so the Flutter side is told only
 * of changes. The preference is then read again to decide on the permission step, and the service
 * is started on the main thread.
 */
package app.vpn

import android.content.Intent
import app.vpn.AppPrefs.cachedText as cachedServiceMode
import app.vpn.AppPrefs.getPrefs as sharedPreferences
import app.vpn.AppPrefs.getServiceClass
import com.solvinix.client.Application
import com.solvinix.client.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object VpnServiceStarter {
    suspend fun start(activity: MainActivity) {
        // Any stored value other than "vpn", or a read failure, means proxy mode.
        val mode = try {
            val raw = sharedPreferences()
                .getString("flutter.service-mode", "vpn")!!
            if (raw == "vpn") "vpn" else "proxy"
        } catch (e: Exception) { "proxy" }
        // Repeated starts in an unchanged mode send no channel notification.
        if (mode != cachedServiceMode) {
            cachedServiceMode = mode
            activity.methodChannel.onServiceModeChanged()
        }

        val serviceMode = sharedPreferences().getString("flutter.service-mode", "vpn")!!
        if (serviceMode == "vpn") {
            // If permission is refused, no service starts and the started-by-user flag stays
            // unset.
            val permGranted = withContext(Dispatchers.Main) { runAwaitVpnPermission(activity) }
            if (!permGranted) return
        }
        val startIntent = Intent(
            Application.instance,
            getServiceClass(),
        )
        withContext(Dispatchers.Main) { activity.startServiceAndWait(startIntent) }
        // Set only after startServiceAndWait returns.
        AppPrefs.setStartedByUser(true)
    }
}
