/*
 * Requests a VPN start and suspends until the service reports a status or alert, or the timeout
 * passes, returning the outcome as a Result.
 */
package app.vpn

import com.solvinix.client.MainActivity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import app.status.ServiceStatus

internal object VpnStartWaiter {
    suspend fun await(activity: MainActivity, timeoutMilliseconds: Long): Result<Unit> {
        // Already started: succeeds without observing or requesting anything.
        if (activity.serviceStatus.value == ServiceStatus.Started) return Result.success(Unit)
        // observeForever delivers the current value at once, so an earlier alert is cleared first.
        activity.serviceAlerts.value = null
        val deferred = CompletableDeferred<Result<Unit>>()
        val receiver = VpnStatusObserver(deferred)
        val alertReceiver = VpnAlertObserver(deferred)
        // Observers are attached before the request so an early status change is not missed.
        activity.serviceStatus.observeForever(receiver)
        activity.serviceAlerts.observeForever(alertReceiver)
        return try {
            activity.requestVpnStart()
            withTimeout(timeoutMilliseconds) {
                StatusWaiter.await(deferred)
            }
        } catch (e: TimeoutCancellationException) {
            Result.failure(IllegalStateException("Timed out while waiting for Android VPN service to start"))
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // Runs on success, timeout and failure alike, so neither observer outlives the call.
            activity.serviceStatus.removeObserver(receiver)
            activity.serviceAlerts.removeObserver(alertReceiver)
        }
    }
}
