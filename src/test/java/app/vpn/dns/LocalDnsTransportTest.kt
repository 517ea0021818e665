/*
 * Checks LocalDnsTransport, which the core calls to look names up or to exchange raw DNS messages
 * on Android's default network. DnsAnswers shadows DnsResolver: each query is kept in last and
 * answered by reply on the executor it was given. NetworkNames shadows Network.getAllByName for
 * the branch taken before Q. Before each test, start() clears both static fields and calls
 * androidNetwork, which registers the network callback the tests then drive. A lookup blocks its
 * caller until an answer, an error or a cancel, so several tests run it on another thread.
 */
package app.vpn.dns

import android.net.DnsResolver
import android.net.DnsResolver.Callback
import android.net.DnsResolver.DnsException
import android.net.Network
import android.os.Build
import android.os.CancellationSignal
import android.system.ErrnoException
import app.update.AppContextHolder
import com.vlvpnio.core.libbox.ExchangeContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers.setStaticField
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executor
import kotlin.concurrent.thread

// Robolectric 4.18.1 plays no part of DnsResolver, and Network.getAllByName needs libcore's
// InetAddress.getAllByNameOnNet: the shadows below answer as Android does.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DnsAnswers::class, NetworkNames::class])
class LocalDnsTransportTest {
    /**
     * The same instance serves every test, which is why start() resets the shadows' static state
     * first.
     */
    private val dns = LocalDnsTransport.INSTANCE
    private val wifi = ShadowNetwork.newInstance(7)
    private val v4 = InetAddress.getByName("93.184.216.34")
    /**
     * The expected answer joins the addresses with newlines, and ::1 appears in full form as
     * InetAddress prints it.
     */
    private val both = "93.184.216.34\n0:0:0:0:0:0:0:1"

    @Before
    fun start() {
        DnsAnswers.last = null
        DnsAnswers.reply = null
        runBlocking { dns.androidNetwork() }
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), and returns the first non-null value. A
     * throwing get counts as not ready yet.
     */
    private fun <T> await(get: () -> T?): T {
        repeat(500) { runCatching(get).getOrNull()?.let { return it }; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    /**
     * Returns the context, so callers read answer or errorCode from it.
     */
    private fun lookup(network: String, domain: String = "example.com") =
        ExchangeContext().also { dns.lookup(it, network, domain) }

    // The core has started (androidNetwork); its default network goes, and comes back while it looks a name up.
    @Test
    fun lookupRunsOnTheDefaultNetwork() {
        val cm = shadowOf(AppContextHolder.connectivityManager())
        val callback = await { cm.networkCallbacks.singleOrNull() }
        // With the default network lost, the lookup started below must wait.
        callback.onLost(wifi)
        DnsAnswers.reply = { it.onAnswer(listOf(v4), 0) }
        val ctx = ExchangeContext()
        val core = thread { dns.lookup(ctx, "udp4", "example.com") }
        Thread.sleep(100)
        // After 100 ms the resolver has still not been asked, because no network is available.
        assertNull(DnsAnswers.last)
        // Once the network comes back, the waiting lookup queries on wifi, asking for type A
        // because the network is "udp4".
        callback.onAvailable(wifi)
        core.join(5000)
        assertEquals("93.184.216.34", ctx.answer)
        assertEquals(listOf(wifi, "example.com", DnsResolver.TYPE_A), DnsAnswers.last!!.run { listOf(network, query, type) })
        // The core starts again: its earlier callback is replaced, not added to.
        runBlocking { dns.androidNetwork() }
        // Waits until the only registered callback is a different object from the one before.
        await { cm.networkCallbacks.singleOrNull()?.takeIf { it !== callback } }
    }

    @Test
    fun lookupAsksByNetworkName() {
        DnsAnswers.reply = { it.onAnswer(listOf(v4, InetAddress.getByName("::1")), 0) }
        assertEquals(both, lookup("ip").answer)
        // Network "ip" calls the untyped query, so both addresses come back.
        assertNull(DnsAnswers.last!!.type)
        lookup("udp6")
        assertEquals(DnsResolver.TYPE_AAAA, DnsAnswers.last!!.type)
        // An empty answer with code 3 sets errorCode to 3 and leaves answer null.
        DnsAnswers.reply = { it.onAnswer(emptyList<InetAddress>(), 3) }
        lookup("udp4", "nowhere.invalid").run { assertEquals(3, errorCode); assertNull(answer) }
    }

    @Test
    fun exchangeHandsOnRawMessages() {
        val query = byteArrayOf(1, 2)
        val answer = byteArrayOf(3, 4)
        DnsAnswers.reply = { it.onAnswer(answer, 3) }
        // assertSame shows the raw arrays are passed through as the same objects in both
        // directions.
        assertSame(answer, ExchangeContext().also { dns.exchange(it, query) }.rawAnswer)
        assertSame(query, DnsAnswers.last!!.query)
        DnsAnswers.reply = { it.onError(DnsException(DnsResolver.ERROR_SYSTEM, ErrnoException("recvfrom", 111))) }
        // A resolver error is thrown from exchange as the DnsException it was, code included.
        val e = assertThrows(DnsException::class.java) { dns.exchange(ExchangeContext(), query) }
        assertEquals(DnsResolver.ERROR_SYSTEM, e.code)
    }

    @Test
    fun cancellingTheContextCancelsTheQuery() {
        val ctx = ExchangeContext()
        // Android answers nothing once a query is cancelled, so this call never returns.
        thread(isDaemon = true) { dns.exchange(ctx, byteArrayOf(1)) }
        // Waits until the query has reached the resolver, which it does on the other thread.
        val query = await { DnsAnswers.last }
        assertFalse(query.signal.isCanceled)
        // Cancelling the ExchangeContext cancels the CancellationSignal given to the resolver.
        ctx.cancel()
        assertTrue(query.signal.isCanceled)
    }

    // Only sdk 35 runs here: the pre-Q branch is driven by setting Build.VERSION.SDK_INT.
    @Test
    fun beforeQNamesResolveThroughTheNetwork() {
        assertTrue(dns.raw())
        setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            // Under P, names resolve through NetworkNames: example.com gives both addresses, any
            // other name gives errorCode 3, and DnsResolver is never asked.
            assertFalse(dns.raw())
            assertEquals(both, lookup("udp4").answer)
            lookup("udp4", "nowhere.invalid").run { assertEquals(3, errorCode); assertNull(answer) }
            assertNull(DnsAnswers.last)
        } finally {
            // Restores SDK_INT even when an assertion fails.
            setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}

@Implements(DnsResolver::class)
class DnsAnswers {
    /**
     * type is null for raw queries and for the query overload that takes no type.
     */
    class Query(val network: Network, val query: Any, val type: Int?, val signal: CancellationSignal)

    companion object {
        /**
         * Volatile because the lookup thread writes it while the test thread reads it.
         */
        @Volatile var last: Query? = null
        /**
         * While reply is null, queries are recorded but never answered.
         */
        var reply: ((Callback<Any>) -> Unit)? = null
    }

    @Suppress("UNCHECKED_CAST")
    private fun ask(query: Query, executor: Executor, callback: Callback<*>) {
        last = query
        // Runs the reply on the executor passed in, as the real resolver delivers callbacks.
        reply?.let { executor.execute { it(callback as Callback<Any>) } }
    }

    @Implementation
    protected fun rawQuery(n: Network, q: ByteArray, f: Int, e: Executor, s: CancellationSignal, c: Callback<in ByteArray>) =
        ask(Query(n, q, null, s), e, c)

    @Implementation
    protected fun query(n: Network, d: String, f: Int, e: Executor, s: CancellationSignal, c: Callback<in List<InetAddress>>) =
        ask(Query(n, d, null, s), e, c)

    @Implementation
    protected fun query(n: Network, d: String, t: Int, f: Int, e: Executor, s: CancellationSignal, c: Callback<in List<InetAddress>>) =
        ask(Query(n, d, t, s), e, c)
}

@Implements(Network::class)
class NetworkNames : ShadowNetwork() {
    /**
     * Only example.com resolves. Any other host throws UnknownHostException.
     */
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> =
        if (host == "example.com") InetAddress.getAllByName("93.184.216.34") + InetAddress.getByName("::1")
        else throw UnknownHostException(host)
}
