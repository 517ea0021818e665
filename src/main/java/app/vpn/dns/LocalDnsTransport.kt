/*
 * Answers the core's local DNS requests through Android's resolver on the current network:
 * exchange sends raw wire-format queries, lookup resolves names, and raw returns true from Android
 * 10 (Q) on. Each call blocks until DnsCallback resumes its suspended coroutine, with the core's
 * cancel wired to a CancellationSignal. The network is the stored activeNetwork or, while that is
 * null, NetworkListener.awaitNetwork.
 */
package app.vpn.dns

import android.net.DnsResolver
import android.net.Network
import android.os.Build
import android.os.CancellationSignal
import app.update.AppContextHolder
import com.vlvpnio.core.libbox.ExchangeContext
import com.vlvpnio.core.libbox.InterfaceUpdateListener
import com.vlvpnio.core.libbox.LocalDNSTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.runBlocking
import java.net.UnknownHostException
import kotlin.coroutines.suspendCoroutine

class LocalDnsTransport private constructor() : LocalDNSTransport {

    companion object {
        @JvmField
        val INSTANCE = LocalDnsTransport()

        @JvmField
        val RAW_INSTANCE = LocalDnsTransport()

        /**
         * Shared by both instances; written from the listener callback and from androidNetwork,
         * and read by exchange and lookup.
         */
        private var activeNetwork: Network? = null

        var updateListener: InterfaceUpdateListener? = null
    }

    /**
     * Sends a StartRequest to NetworkListener whose callback updates activeNetwork, then seeds it
     * right away with the connectivity manager's active network, which may be null.
     */
    suspend fun androidNetwork() {
        NetworkListener.messages.send(
            StartRequest(
                this
            ) { activeNetwork = it }
        )
        activeNetwork =
            AppContextHolder.connectivityManager().activeNetwork
    }

    override fun exchange(
        ctx: ExchangeContext,
        message: ByteArray
    ) {
        // runBlocking holds the caller's thread until the callback resumes the coroutine, so the
        // core sees a synchronous call.
        runBlocking {
            val localNetwork: Network =
                activeNetwork
                    ?: NetworkListener.awaitNetwork()
            suspendCoroutine<Unit> {
                val signal =
                    CancellationSignal()
                ctx.onCancel(
                    signal::cancel
                )
                val callback =
                    DnsCallback(
                        ctx,
                        it,
                        0
                    )
                DnsResolver.getInstance()
                    .rawQuery(
                        localNetwork,
                        message,
                        DnsResolver.FLAG_NO_RETRY,
                        Dispatchers.IO.asExecutor(),
                        signal,
                        callback
                    )
            }
        }
    }

    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
        runBlocking {
            val localNetwork: Network =
                activeNetwork ?: NetworkListener.awaitNetwork()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) suspendCoroutine<Unit> {
                val signal = CancellationSignal()
                ctx.onCancel(signal::cancel)
                val callback = DnsCallback(
                    ctx,
                    it,
                    1
                )
                // Picks the record type from the network string, e.g. tcp4 gives TYPE_A and udp6
                // gives TYPE_AAAA; a string with neither digit uses the query overload without a
                // type.
                val queryType = when {
                    network.contains("4") -> DnsResolver.TYPE_A
                    network.contains("6") -> DnsResolver.TYPE_AAAA
                    else -> null
                }
                if (queryType != null) {
                    DnsResolver.getInstance().query(
                        localNetwork,
                        domain,
                        queryType,
                        DnsResolver.FLAG_NO_RETRY,
                        Dispatchers.IO.asExecutor(),
                        signal,
                        callback
                    )
                } else {
                    DnsResolver.getInstance().query(
                        localNetwork,
                        domain,
                        DnsResolver.FLAG_NO_RETRY,
                        Dispatchers.IO.asExecutor(),
                        signal,
                        callback
                    )
                }
            } else {
                // Before Q there is no DnsResolver, so addresses come from Network.getAllByName
                // and are returned as one newline-separated string, e.g. two addresses give a
                // two-line answer.
                ctx.success(
                    try {
                        localNetwork.getAllByName(domain)
                    } catch (e: UnknownHostException) {
                        // 3 is the DNS NXDOMAIN response code
                        ctx.errorCode(3)
                        // Returns from runBlocking so success is never called after the error
                        // code.
                        return@runBlocking
                    }.mapNotNull { it.hostAddress }
                        .joinToString("\n")
                )
            }
        }
    }

    override fun raw(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }
}
