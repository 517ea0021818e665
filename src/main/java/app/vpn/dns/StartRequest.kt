package app.vpn.dns

import android.net.Network

/**
 * Asks NetworkListener to follow the default network for owner: callback gets each network that
 * becomes available, and null when none is left.
 */
class StartRequest(
    val owner: Any,
    val callback: (Network?) -> Unit
)
