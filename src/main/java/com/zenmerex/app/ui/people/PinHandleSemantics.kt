/*
 * Fills in the accessibility semantics of a pin handle: a content description naming the chat,
 * plus custom actions that move the pin one place up or down. Both actions are MovePinUp or
 * MovePinDown instances built from the same pin list, index and shared states. A screen reader
 * move therefore saves the new order through chatsPageSaveOrder.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

internal class PinHandleSemantics(
    private val s: SessionInfo,
    private val pinIndex: Int,
    private val orderedPins: List<String>,
    private val me: State<People.Profile?>,
    private val names: State<Map<String, String>>,
    private val scope: CoroutineScope,
    private val client: HappierClient,
    private val error: MutableState<String?>,
    private val pinReset: MutableIntState,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The label comes from People.chatName, given the session, the current profile id and the
        // names map. The profile id is null when peopleHomeContentMe yields null.
        val label = People.chatName(
            s,
            peopleHomeContentMe(me)?.id,
            peopleHomeContentNames(names),
        )
        semantics.contentDescription = "Перетащить «$label»"
        // Only moves that stay inside the list are offered, and listOfNotNull drops the others.
        // With three pins, index 0 gets only the down action and index 2 only the up action. A
        // single pin gets no actions at all.
        semantics.customActions = listOfNotNull(
            if (pinIndex > 0) {
                CustomAccessibilityAction(
                    "Выше",
                    MovePinUp(orderedPins, pinIndex, scope, client, error, pinReset),
                )
            } else null,
            if (pinIndex < orderedPins.lastIndex) {
                CustomAccessibilityAction(
                    "Ниже",
                    MovePinDown(orderedPins, pinIndex, scope, client, error, pinReset),
                )
            } else null,
        )
    }
}
