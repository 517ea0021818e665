package app.vpn

import androidx.lifecycle.Observer
import kotlinx.coroutines.CompletableDeferred

/** Ends a VPN start wait with a failure carrying the alert's message once the service raises one. */
class VpnAlertObserver(private val deferred: CompletableDeferred<Result<Unit>>) : Observer<ServiceEvent?> {
    override fun onChanged(value: ServiceEvent?) {
        if (value != null) deferred.complete(Result.failure(IllegalStateException(value.message)))
    }
}
