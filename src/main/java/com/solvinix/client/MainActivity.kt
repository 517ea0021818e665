/*
 * Hosts the Flutter UI and links it to the core service: onCreate binds the service through a
 * CoreServiceConnection built with this activity, which is also the ServiceEventListener. Statuses
 * and alerts can arrive on any thread. They are moved to the main thread and kept in two LiveData
 * fields, and configureFlutterEngine forwards each field to its own Dart event channel. The result
 * of the VPN consent screen comes back through onActivityResult and completes vpnPermission.
 */
package com.solvinix.client

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.install.InstallRequest
import app.status.ServiceAlert
import app.status.ServiceStatus
import app.update.MainActivityHolder
import app.vpn.CarrierUpdatePlugin
import app.vpn.EventForwarder
import app.vpn.MethodHandler
import app.vpn.REQUEST_VPN_PERMISSION
import app.vpn.ServiceEvent
import app.vpn.VpnServiceStarter
import app.vpn.VpnStartWaiter
import app.vpn.dns.CoreServiceConnection
import app.vpn.dns.ServiceEventListener
import core.EventType
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.json.JSONObject

/**
 * The app's Flutter activity: it registers the carrier plugin and the app's own channels, binds the
 * core service and keeps its status and alerts for the Dart side.
 */
class MainActivity : FlutterActivity(), ServiceEventListener {
    lateinit var methodChannel: MethodHandler
    /**
     * Starts at Stopped, so LiveData always holds a value. onEvent reads it with !!, which relies
     * on this non-null start.
     */
    val serviceStatus = MutableLiveData(ServiceStatus.Stopped)
    /**
     * Holds the latest alert and is null until the first one arrives.
     */
    val serviceAlerts = MutableLiveData<ServiceEvent?>()
    val connection = CoreServiceConnection(this, this, true)
    val plugin = CarrierUpdatePlugin()

    /** The answer of the VPN consent screen that runAwaitVpnPermission waits for. */
    var vpnPermission: CompletableDeferred<Boolean>? = null
    /**
     * Main-thread scope handed to MethodHandler and cancelled in onDestroy, so its work ends with
     * the activity.
     */
    private val scope = MainScope()
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(plugin)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        methodChannel = MethodHandler(messenger, connection, scope)
        // Each listen adds an observeForever forwarder tagged 0 for statuses and 1 for alerts.
        // LiveData delivers its current value to a new observer at once, so a listener gets the
        // present status straight away.
        EventChannel(messenger, "com.solvinix.app/status").setStreamHandler { _, sink ->
            serviceStatus.observeForever(EventForwarder(0, sink))
        }
        EventChannel(messenger, "com.solvinix.app/alerts").setStreamHandler { _, sink ->
            serviceAlerts.observeForever(EventForwarder(1, sink))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainActivityHolder.activity = this
        // BIND_AUTO_CREATE creates the service for this binding when it is not already running.
        bindService(connection.startCore() as Intent, connection, BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so an install that is still pending is committed once the activity
        // is back in front.
        plugin.downloadStore().commitPendingInstall(InstallRequest(plugin, this))
    }

    override fun onDestroy() {
        // Undoes onCreate in reverse: unbind the service, clear the holder, then cancel the scope.
        connection.unbind()
        MainActivityHolder.activity = null
        scope.cancel()
        super.onDestroy()
    }

    // Statuses come from any thread. Each one is posted on its own: postValue would keep only the
    // last of two quick ones, and Starting would never reach the Dart side before Started.
    override fun onStatusChanged(status: ServiceStatus) {
        mainHandler.post { serviceStatus.value = status }
    }

    override fun onEvent(type: EventType, jsonObject: String) {
        // The JSON is parsed on the calling thread, so malformed content throws there and not in
        // the posted block. Content {"alert":"EmptyConfiguration"} with no message key gives
        // ServiceAlert.EmptyConfiguration and a null message.
        val json = JSONObject(jsonObject)
        mainHandler.post {
            serviceAlerts.value = ServiceEvent(
                serviceStatus.value!!,
                ServiceAlert.valueOf(json.getString("alert")),
                json.optString("message", null),
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the VPN consent request code is handled. RESULT_OK completes the deferred with
        // true, any other result completes it with false, and nothing happens when no wait is
        // pending.
        if (requestCode == REQUEST_VPN_PERMISSION) vpnPermission?.complete(resultCode == RESULT_OK)
    }

    suspend fun startVpn(timeout: Long): Result<Unit> = VpnStartWaiter.await(this, timeout)

    suspend fun requestVpnStart() = VpnServiceStarter.start(this)

    /**
     * Returns as soon as the start is requested. The started service must then go to the
     * foreground, which ServiceBinder.run does as its first step.
     */
    fun startServiceAndWait(intent: Intent) {
        ContextCompat.startForegroundService(this, intent)
    }
}
