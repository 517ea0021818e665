package app.vpn.dns

/**
 * Starts and stops the core service; StartCoreContinuation and StopCoreContinuation run these.
 */
interface CoreController {
    /** The Intent that binds or starts the selected service. */
    fun startCore(): Any?

    /** Asks a running service to stop. */
    fun stopCore(): Any?
}
