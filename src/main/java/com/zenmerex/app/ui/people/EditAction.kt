/*
 * Wraps startEdit as a no-argument callback that begins editing message m. Every value startEdit
 * needs is captured at construction and passed through unchanged when the callback runs, and
 * startEdit decides how the draft, reply target, focus, client and session id are used.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

internal class EditAction(
    private val m: People.Message,
    private val forged: Set<String>,
    private val ui: PeopleChatUi,
    private val scope: CoroutineScope,
    private val draft: MutableState<TextFieldValue>,
    private val replyTo: MutableState<ReplyRef?>,
    private val field: FocusRequester,
    private val client: HappierClient,
    private val sessionId: String,
) : () -> Unit {
    override fun invoke() {
        // The arguments follow startEdit's parameter order, which puts m last, unlike the
        // constructor.
        startEdit(
            forged,
            ui,
            scope,
            draft,
            replyTo,
            field,
            client,
            sessionId,
            m,
        )
    }
}
