package com.solvinix.client.bg

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.RemoteCallbackList
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import app.status.ServiceAlert
import app.status.ServiceStatus
import app.vpn.AppPrefs
import app.vpn.CoreServiceCallback
import app.vpn.dns.BroadcastContinuation
import app.vpn.dns.LocalDnsTransport
import com.solvinix.client.CoreServiceStub
import com.solvinix.client.R
import core.EventType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import java.io.File

/**
 * The binder of VPNService and ProxyService and the lifecycle both share: a start goes Starting,
 * then Started (or an alert and Stopped), SERVICE_CLOSE goes Stopping, Stopped. Every status and
 * alert is sent to each registered callback.
 */
class ServiceBinder(private val service: Service) : CoreServiceStub() {
    val callbacks = RemoteCallbackList<CoreServiceCallback>()
    val broadcastLock = Mutex()
    @Volatile
    private var status = ServiceStatus.Stopped

    // Services run their callbacks on the main thread, so the steps run there in order.
    private val scope = CoroutineScope(Dispatchers.Main.immediate)

    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            scope.launch { stop() }
        }
    }

    init {
        attachInterface(this, "com.solvinix.client.IService")
    }

    override fun getState() = status.ordinal

    override fun registerCallback(callback: CoreServiceCallback) {
        callbacks.register(callback)
    }

    override fun unregisterCallback(callback: CoreServiceCallback) {
        callbacks.unregister(callback)
    }

    /** onStartCommand of both services; a start while not Stopped changes nothing. */
    fun start(): Int {
        if (status == ServiceStatus.Stopped) scope.launch { run() }
        return Service.START_NOT_STICKY
    }

    private suspend fun run() {
        setStatus(ServiceStatus.Starting)
        // In the foreground at once: a service started by startForegroundService must get there
        // even when it stops straight away.
        NotificationManagerCompat.from(service).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("Core service").build()
        )
        service.startForeground(
            1,
            NotificationCompat.Builder(service, CHANNEL).setContentTitle(AppPrefs.getProfileLabel())
                .setSmallIcon(R.drawable.ic_stat_solvinix).build()
        )
        val config = File(AppPrefs.getPrefs().getString("flutter.active_config_path", "")!!)
        if (!config.isFile || config.length() == 0L) {
            return fail(ServiceAlert.EmptyConfiguration, "No configuration, or its file is missing or empty")
        }
        if (service is VpnService && VpnService.prepare(service) != null) {
            return fail(ServiceAlert.RequestVPNPermission, "VPN permission is not granted")
        }
        LocalDnsTransport.INSTANCE.androidNetwork()
        val filter = IntentFilter("com.solvinix.app.SERVICE_CLOSE")
        // Senders address the app's own package; before API 33 a receiver cannot be registered
        // as not exported.
        if (Build.VERSION.SDK_INT >= 33) {
            service.registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            service.registerReceiver(closeReceiver, filter)
        }
        setStatus(ServiceStatus.Started)
    }

    private suspend fun fail(alert: ServiceAlert, message: String) {
        val json = JSONObject().put("alert", alert.name).put("message", message).toString()
        BroadcastContinuation(this) { (it as CoreServiceCallback).onEvent(EventType.Alert.ordinal, json) }.run()
        end()
    }

    private suspend fun stop() {
        setStatus(ServiceStatus.Stopping)
        service.unregisterReceiver(closeReceiver)
        end()
    }

    private suspend fun end() {
        setStatus(ServiceStatus.Stopped)
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
        service.stopSelf()
    }

    private suspend fun setStatus(value: ServiceStatus) {
        status = value
        BroadcastContinuation(this) { (it as CoreServiceCallback).onStatusChanged(value.ordinal) }.run()
    }

    private companion object {
        const val CHANNEL = "core_service"
    }
}
