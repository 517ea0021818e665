package concurrent

import kotlinx.coroutines.CoroutineScope

/**
 * Runs a coroutine block on the calling thread until it completes and returns its result.
 */
object BlockingRunner {
    @JvmStatic
    fun runBlocking(block: suspend CoroutineScope.() -> Any?): Any? = kotlinx.coroutines.runBlocking(block = block)
}
