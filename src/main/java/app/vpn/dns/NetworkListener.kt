package app.vpn.dns

import android.net.ConnectivityManager
import android.net.Network
import app.update.AppContextHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Follows the default network for each StartRequest sent to messages and keeps the one active now.
 */
object NetworkListener {

    val messages = Channel<StartRequest>()

    private val activeNetwork = MutableStateFlow<Network?>(null)

    init {
        CoroutineScope(Dispatchers.Default).launch {
            val callbacks = HashMap<Any, ConnectivityManager.NetworkCallback>()
            for (request in messages) {
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) = update(request, network)

                    // Android reports a loss only when no default network is left.
                    override fun onLost(network: Network) = update(request, null)
                }
                val manager = AppContextHolder.connectivityManager()
                // A new request of the same owner (the core started again) replaces its earlier callback.
                callbacks.put(request.owner, callback)?.let(manager::unregisterNetworkCallback)
                manager.registerDefaultNetworkCallback(callback)
            }
        }
    }

    private fun update(request: StartRequest, network: Network?) {
        activeNetwork.value = network
        request.callback(network)
    }

    /**
     * Waits until a default network is available and returns it.
     */
    suspend fun awaitNetwork(): Network = activeNetwork.filterNotNull().first()
}
