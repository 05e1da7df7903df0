/*
 * Forwards a message picked in a people chat. If the target session is itself a people chat, it is
 * sent directly through forwardToPerson with hide-captions and hide-sender applied. Any other
 * target goes to the optional shared forwarder, or ends as a failed outcome when there is none.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ForwardOutcome

/** Пересылает в чат с человеком напрямую, иначе — через общий forwarder. */
internal suspend fun forwardFromPeopleChat(
    client: HappierClient,
    forwarder: (suspend (String, ForwardRef, String, ForwardOptions) -> ForwardOutcome)?,
    lateFailure: MutableState<String?>,
    ui: PeopleChatUi,
    targetSessionId: String,
    ref: ForwardRef,
    comment: String,
    options: ForwardOptions,
): ForwardOutcome {
    // Reads the client's current session snapshot, so an unknown id falls through to the forwarder
    // branch.
    val target = client.sessions.value[targetSessionId]
    return if (target != null && People.isChat(target)) {
        // Captions are stripped only on the direct path; the forwarder gets the untouched ref
        // together with options.
        val forwardRef = if (options.hideCaptions) ref.withoutCaptions() else ref
        forwardToPerson(client, targetSessionId, forwardRef, comment, options.hideSender) {
            // Failures reported later through this callback are kept in lateFailure and also shown
            // as the UI notice.
            lateFailure.value = it.text
            ui.notice = it.text
        }
    } else {
        // Without a forwarder the result is a fixed unsuccessful outcome.
        forwarder?.invoke(targetSessionId, ref, comment, options)
            ?: ForwardOutcome(false, "Не переслано: этот чат отсюда недоступен", false)
    }
}
