package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.AssistantSandbox

/**
 * The connection-status bindings, handed down as one object.
 */
class AssistantSandboxState(
    val machineId: String,
    val status: AssistantSandbox.Status?,
    val online: Boolean,
    val checking: Boolean,
    val recheck: () -> Unit,
    signIn: MutableState<Boolean>,
) {
    // The sign-in sheet's open flag travels with the connection status.
    private val signInOpenState = signIn
    /**
     * Reads and writes go straight to the caller's MutableState, so setting this recomposes
     * everything that reads that state.
     */
    var signInOpen: Boolean
        get() = signInOpenState.value
        set(value) { signInOpenState.value = value }

    /** True unless a known status says the sandbox is off. */
    val on: Boolean get() = status?.on != false
}
