package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef

/**
 * Forward action that hands the request to [ChatController.forward],
 * leaving its remaining parameters at their defaults.
 */
internal class ForwardLambda(
    private val controller: ChatController,
) : suspend (String, ForwardRef, String, ForwardOptions) -> ForwardOutcome {
    /**
     * Arguments pass through in the same order; targetSessionId and source are both strings, so
     * swapping them would still compile.
     */
    override suspend fun invoke(
        targetSessionId: String,
        forwardedRef: ForwardRef,
        source: String,
        options: ForwardOptions,
    ): ForwardOutcome = controller.forward(targetSessionId, forwardedRef, source, options)
}
