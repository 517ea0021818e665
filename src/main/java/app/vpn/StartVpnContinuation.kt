/*
 * Handles a Flutter method-channel request to start the VPN: copies the path, name, debug flag and
 * gRPC port arguments into shared preferences, logs the stored values, clears the starting-core
 * flag, then asks the current MainActivity to start the VPN with 120000L. Every outcome is
 * reported once through the channel result, as true on success or a VPN_START_FAILED error.
 */
package app.vpn

import android.util.Log
import app.vpn.AppPrefs.getPrefs
import app.update.MainActivityHolder
import com.solvinix.client.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class StartVpnContinuation(
    private val resultCallback: MethodChannel.Result,
    private val call: MethodCall,
) {
    suspend fun run() {
        try {
            // A non-map argument throws ClassCastException here, which the outer catch turns into
            // VPN_START_FAILED.
            val map =
                call.arguments as Map<*, *>
            val path =
                map["path"] as String? ?: ""
            val prefs =
                getPrefs()
            prefs.edit()
                .putString("flutter.active_config_path", path)
                .apply()

            val name =
                map["name"] as String? ?: ""
            val prefs2 =
                getPrefs()
            prefs2.edit()
                .putString("flutter.active_profile_name", name)
                .apply()

            val debug =
                map["debug"] as Boolean? ?: false
            val prefs3 =
                getPrefs()
            prefs3.edit()
                .putBoolean("flutter.debug_mode", debug)
                .apply()

            // Unlike the other keys, grpcPort has no default: a missing or non-Int value throws
            // and fails the whole call, while the preference writes above remain.
            val grpcPort =
                map["grpcPort"] as Int
            val prefs4 =
                getPrefs()
            prefs4.edit()
                .putInt("grpc_port", grpcPort)
                .apply()

            // Reads back what was just written; apply updates the in-memory preferences at once,
            // so these match the values above, with 17078 only as the fallback port.
            val storedPath =
                getPrefs().getString(
                    "flutter.active_config_path",
                    ""
                )!!
            val storedName =
                getPrefs().getString(
                    "flutter.active_profile_name",
                    ""
                )!!
            val storedGrpcPort =
                getPrefs().getInt("grpc_port", 17078)
            Log.i(
                "A/MethodHandler",
                "start requested path=$storedPath name=$storedName grpcPort=$storedGrpcPort"
            )

            val activity: MainActivity =
                MainActivityHolder.requireActivity()
            val prefs5 =
                getPrefs()
            prefs5.edit()
                .putBoolean(
                    "flutter.starting_core_on_starting_service",
                    false
                )
                .apply()

            activity.startVpn(
                120000L
            ).fold(
                onSuccess = {
                    resultCallback.success(true)
                },
                onFailure = {
                    resultCallback.error(
                        "VPN_START_FAILED",
                        it.message,
                        null
                    )
                }
            )
        } catch (e: Throwable) {
            resultCallback.error(
                "VPN_START_FAILED",
                e.message,
                null
            )
        }
    }
}
