package com.zenmerex.app.core.phone

import kotlinx.coroutines.flow.StateFlow

/**
 * The surface that runs phone action requests on this device.
 */
interface PhoneActionHost {
    /**
     * Compared with a result's device id to tell whether this device ran the request.
     */
    val deviceId: String
    val deviceName: String

    /** This device's records, keyed by message id. */
    val local: StateFlow<Map<String, PhoneLocal>>

    fun run(sessionId: String, r: PhoneActions.Request)

    fun decline(sessionId: String, r: PhoneActions.Request)

    fun undo(sessionId: String, r: PhoneActions.Request)

    /** An optional label for the request; none by default. */
    fun label(r: PhoneActions.Request): String? = null

    /** Notes keyed by message id; empty by default. */
    val notes: StateFlow<Map<String, PhoneNote>>
        get() = NO_NOTES
}
