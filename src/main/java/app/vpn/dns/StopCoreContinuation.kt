/*
 * Calls owner.stopCore on the IO dispatcher so a suspending caller is not blocked, and returns its
 * result.
 */
package app.vpn.dns

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StopCoreContinuation(
    private val owner: CoreController,
) {
    suspend fun run():Any?{
        val dispatcher =
            Dispatchers.IO

        val result = withContext(
            dispatcher
        ) {
            owner.stopCore()
        }
        return result
    }
}
