package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.model.ReplyRef
import kotlinx.coroutines.CoroutineScope

/**
 * Effect that clears the picked key once there is no active reply.
 */
internal class ReplyClearLambda(
    private val replyNowDelegate: State<ReplyRef?>,
    private val pickedKeyDelegate: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only clears the key. While a reply is active, the picked key is kept as it is.
        if (replyNowDelegate.value == null) {
            pickedKeyDelegate.value = null
        }
    }
}
