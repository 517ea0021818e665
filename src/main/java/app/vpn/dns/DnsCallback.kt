package app.vpn.dns

import android.net.DnsResolver
import com.vlvpnio.core.libbox.ExchangeContext
import java.net.InetAddress
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Hands one DnsResolver answer to the core's ExchangeContext and resumes the call waiting for it.
 * kind 0 takes a raw answer (rawQuery), kind 1 a list of addresses (query).
 */
class DnsCallback(
    private val ctx: ExchangeContext,
    private val continuation: Continuation<Unit>,
    private val kind: Int
) : DnsResolver.Callback<Any> {

    override fun onAnswer(answer: Any, rcode: Int) {
        // A raw answer carries its response code itself.
        if (kind == 0) ctx.rawSuccess(answer as ByteArray)
        // A failing response code (3: the name does not exist) comes with an empty address list.
        else if (rcode != 0) ctx.errorCode(rcode)
        else ctx.success((answer as List<*>).joinToString("\n") { (it as InetAddress).hostAddress })
        continuation.resume(Unit)
    }

    // A parse or system error is thrown to the core.
    override fun onError(error: DnsResolver.DnsException) = continuation.resumeWithException(error)
}
