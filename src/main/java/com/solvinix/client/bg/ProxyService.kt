package com.solvinix.client.bg

import android.app.Service
import android.content.Intent

/**
 * The core service in proxy mode (any other flutter.service-mode); its lifecycle is
 * ServiceBinder's.
 */
class ProxyService : Service() {
    private val binder = ServiceBinder(this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = binder.start()

    override fun onBind(intent: Intent) = binder
}
