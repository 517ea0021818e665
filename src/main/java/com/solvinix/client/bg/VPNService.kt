package com.solvinix.client.bg

import android.content.Intent
import android.net.VpnService
import android.os.IBinder

/**
 * The core service in VPN mode (flutter.service-mode "vpn"); its lifecycle is ServiceBinder's.
 */
class VPNService : VpnService() {
    private val binder = ServiceBinder(this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = binder.start()

    // The system binds with VpnService's own action and gets VpnService's binder.
    override fun onBind(intent: Intent): IBinder? =
        if (intent.action == SERVICE_INTERFACE) super.onBind(intent) else binder
}
