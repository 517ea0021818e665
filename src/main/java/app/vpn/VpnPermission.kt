package app.vpn

import android.net.VpnService
import com.solvinix.client.MainActivity
import kotlinx.coroutines.CompletableDeferred

/** The request code of the VPN consent screen; MainActivity.onActivityResult answers it. */
const val REQUEST_VPN_PERMISSION = 43

/**
 * True at once when the VPN permission is held; otherwise shows Android's consent screen and
 * suspends until its result: true when granted, false when refused.
 */
suspend fun runAwaitVpnPermission(activity: MainActivity): Boolean {
    val intent = VpnService.prepare(activity) ?: return true
    val answer = CompletableDeferred<Boolean>()
    activity.vpnPermission = answer
    activity.startActivityForResult(intent, REQUEST_VPN_PERMISSION)
    return answer.await()
}
