package com.zenmerex.app.ui.sessions

/** One step of the stop-all confirm flow. */
internal sealed interface StopAllStep {
    /** Asking for confirmation. */
    data object Ask : StopAllStep

    /** Working before the result is known. */
    data object Going : StopAllStep

    /** Finished; [words] describes what happened. */
    data class Done(val words: String) : StopAllStep
}
