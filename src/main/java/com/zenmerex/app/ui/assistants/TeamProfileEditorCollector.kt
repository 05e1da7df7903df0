package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.flow.FlowCollector

/** Автосейв правок профиля команды.
 *   • снятие флажка сброса — только после удачной записи.
 *   • правка пишется, только если она всё ещё та самая, что в
 *     черновике; после записи в черновике остаётся лишь то, что
 *     успели поменять следом. */
private class TeamProfileEditorCollector(
    private val reset: MutableState<Boolean>,
    private val client: HappierClient,
    private val assistant: Assistants.Assistant,
    private val chat: String?,
    private val saving: MutableState<Boolean>,
    private val saveProblem: MutableState<String?>,
    private val state: MutableState<String?>,
    private val asked: MutableState<Boolean>,
    private val pushRound: MutableState<Int>,
    private val draft: MutableState<TeamProfiles.ProfileEdit?>,
) : FlowCollector<Triple<TeamProfiles.ProfileEdit?, Boolean, Int>> {
    override suspend fun emit(value: Triple<TeamProfiles.ProfileEdit?, Boolean, Int>) {
        val (sent, reset_, _) = value
        // A pending reset outranks any edit: it writes null and returns. The flag clears only
        // after a successful write, so a failed reset is retried on the next emission.
        if (reset_ && reset.value) {
            if (teamProfileEditorSave(client, assistant, chat, saving, saveProblem,
                    state, asked, pushRound, null)) reset.value = false
            return
        }
        // Stale emissions are skipped; a newer draft arrives in its own emission.
        if (sent == null || sent != draft.value) return
        if (teamProfileEditorSave(client, assistant, chat, saving, saveProblem,
                state, asked, pushRound, sent)) {
            val pending = draft.value
            // If the draft moved on during the write, it is rebuilt from sent.after and the newer
            // pending.after. For example, saved B with pending C gives (B, C). Otherwise the draft
            // is cleared.
            draft.value = if (pending != sent && pending != null)
                TeamProfiles.ProfileEdit(sent.after, pending.after) else null
        }
    }
}
