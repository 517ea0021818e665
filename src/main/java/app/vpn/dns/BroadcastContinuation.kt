/*
 * Runs consumer on each callback registered with the service binder, under broadcastLock so
 * broadcasts taking that lock do not interleave; a callback that throws Exception is skipped and
 * the rest still run.
 */
package app.vpn.dns

import android.os.IInterface
import com.solvinix.client.bg.ServiceBinder

class BroadcastContinuation(
    private val serviceBinder: ServiceBinder,
    private val consumer: (IInterface) -> Unit,
) {
    suspend fun run() {
        val broadcastLock =
            serviceBinder.broadcastLock

        broadcastLock.lock()
        try {
            val n = serviceBinder.callbacks.beginBroadcast()
            try {
                for (i in 0 until n) {
                    try {
                        consumer(
                            serviceBinder.callbacks.getBroadcastItem(i)
                        )
                    } catch (e: Exception) {
                        // a failing callback does not stop the broadcast
                    }
                }
            } finally {
                // Finished before the lock is released, even if an Error escapes.
                serviceBinder.callbacks.finishBroadcast()
            }
        } finally {
            broadcastLock.unlock()
        }
    }
}
