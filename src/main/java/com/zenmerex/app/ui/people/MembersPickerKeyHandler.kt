/*
 * Handles hardware keys on the member choice screen as a key-event function that returns true when
 * it consumes an event. Plain values such as query, chosen, working and canProceed are read as
 * they were when the handler was built. The MutableState holders, scope and client are only passed
 * on to toggleId or continueToAssistantSettings.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

/**
 * The choice screen's hardware-keyboard handling: Enter finishes the choice and
 * Backspace in the empty search string undoes the last pick. Other keys and
 * key-up events are left unhandled.
 */
internal class MembersPickerKeyHandler(
    private val query: String,
    private val chosen: List<String>,
    private val working: Boolean,
    private val selection: GroupMemberSelection,
    private val ownById: Map<String, OwnPick>,
    private val creation: NewGroupDraft?,
    private val prepareError: MutableState<String?>,
    private val canProceed: Boolean,
    private val pickedOwn: List<OwnPick>,
    private val onDone: (List<People.Person>, List<Assistants.Assistant>, List<Pair<Assistants.Assistant, TeamProfiles.Profile>>, Map<String, String>, Map<String, Int>) -> Unit,
    private val picked: List<People.Person>,
    private val groupId: String,
    private val scope: CoroutineScope,
    private val joining: MutableState<List<Assistants.Assistant>?>,
    private val machines: State<Map<String, MachineInfo>>,
    private val confirmedGenerations: MutableState<Map<String, Int>>,
    private val joined: MutableState<List<Pair<Assistants.Assistant, TeamProfiles.Profile>>>,
    private val preparing: MutableState<Boolean>,
    private val client: HappierClient,
) : (KeyEvent) -> Boolean {
    /**
     * Only KeyDown events are acted on, so each press triggers at most one action, and the
     * matching key-up returns false.
     */
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type != KeyEventType.KeyDown) false
        else when (event.key) {
            Key.Backspace ->
                if (query.isEmpty() && chosen.isNotEmpty()) {
                    // chosen.last() is the most recent pick: with chosen = [a, b] and query "",
                    // toggleId receives b. A non-empty query leaves Backspace unhandled.
                    toggleId(working, selection, ownById, creation, prepareError, chosen.last())
                    true
                } else false

            Key.Enter -> {
                // Enter returns true whatever canProceed is, and every value is forwarded
                // unchanged in the callee's parameter order.
                continueToAssistantSettings(
                    canProceed, working, creation, pickedOwn, onDone, picked, groupId, scope,
                    joining, machines, confirmedGenerations, prepareError,
                    joined, preparing, client,
                )
                true
            }

            else -> false
        }
}
