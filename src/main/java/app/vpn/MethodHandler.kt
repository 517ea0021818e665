package app.vpn

import app.vpn.dns.CoreController
import app.vpn.dns.StopCoreContinuation
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The app's own channel com.solvinix.app/method: the Dart side starts and stops the VPN and stores
 * its public key here, and hears of service mode changes.
 */
class MethodHandler(
    messenger: BinaryMessenger,
    private val connection: CoreController,
    private val scope: CoroutineScope,
) : MethodChannel.MethodCallHandler {
    private val channel = MethodChannel(messenger, "com.solvinix.app/method")

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> scope.launch { StartVpnContinuation(result, call).run() }
            // Replies once the close request is sent; the Stopped status follows on the status channel.
            "stop" -> scope.launch {
                StopCoreContinuation(connection).run()
                result.success(null)
            }
            "store_public_key" -> PublicKeyStorer.store(result, call)
            else -> result.notImplemented()
        }
    }

    /** Sends the mode that VpnServiceStarter has just cached ("vpn" or "proxy"). */
    fun onServiceModeChanged() = channel.invokeMethod("service_mode_changed", AppPrefs.cachedText)

    /** Tells the Dart side of a newly installed app that uses the network (PackageAddedReceiver). */
    fun onPackageAdded(packageName: String) = channel.invokeMethod("package_added", packageName)
}
