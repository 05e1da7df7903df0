package com.zenmerex.app.ui.people

/**
 * Asking is a third state, so a pending answer is not shown as Yes or No.
 */
sealed interface ForEveryone {
    /** Fits everyone. */
    data object Yes : ForEveryone
    /** Doesn't fit; [why] says why. */
    data class No(val why: String) : ForEveryone
    /** Still waiting for the answer. */
    data object Asking : ForEveryone
}
