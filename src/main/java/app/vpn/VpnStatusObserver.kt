package app.vpn

import androidx.lifecycle.Observer
import app.status.ServiceStatus
import kotlinx.coroutines.CompletableDeferred

/** Ends a VPN start wait with success once the service reports Started. */
class VpnStatusObserver(private val deferred: CompletableDeferred<Result<Unit>>) : Observer<ServiceStatus> {
    override fun onChanged(value: ServiceStatus) {
        if (value == ServiceStatus.Started) deferred.complete(Result.success(Unit))
    }
}
