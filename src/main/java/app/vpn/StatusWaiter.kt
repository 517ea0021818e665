/*
 * Suspends until the given deferred completes, then returns its stored result.
 */
package app.vpn

import kotlinx.coroutines.CompletableDeferred

internal object StatusWaiter {
    suspend fun await(deferred: CompletableDeferred<Result<Unit>>): Result<Unit> {
        return deferred.await()
    }
}
