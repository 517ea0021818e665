package app.vpn

import android.util.Base64
import channel.ChannelCall
import channel.ChannelResult

internal object PublicKeyStorer {
    fun store(result: ChannelResult, call: ChannelCall) {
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
            // Failures are ignored and no reply is sent.
        }
    }
}
