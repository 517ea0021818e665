package app.vpn

import android.util.Base64
import app.vpn.AppPrefs.getPrefs as sharedPreferences
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal object PublicKeyStorer {
    fun store(result: MethodChannel.Result, call: MethodCall) {
        try {
            val args = call.arguments as Map<*, *>
            val publicKeyBytes = args["clientPublicKey"] as ByteArray
            // Base64.DEFAULT inserts line breaks, so the stored string may contain newlines.
            val key = Base64.encodeToString(publicKeyBytes, Base64.DEFAULT)
            sharedPreferences()
                .edit()
                .putString("grpc_flutter_public_key", key)
                .apply()
            // apply() writes asynchronously, so this reply can come before the key reaches disk.
            result.success("")
        } catch (e: Throwable) {
            // Non-map arguments, or a key that is missing or not bytes, are answered as an error.
            result.error("STORE_PUBLIC_KEY_FAILED", e.message, null)
        }
    }
}
