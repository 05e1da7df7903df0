/*
 * Compose pieces for the people section: a screen of blocked people with per-person unblock
 * buttons, a switch for the show-typing preference, and a per-person badge lookup. UI state lives
 * in Compose MutableState holders that are read and written only through small accessor functions
 * here. The typing handlers update the state holder first and then the stored preference, so the
 * switch and the saved value match. The badge lookup collects three client flows, so it recomputes
 * whenever the profile, the premium state or the badge map emits.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.Switch
import com.zenmerex.app.ui.common.TextButton

private fun peopleSettingsFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPeopleSettingsFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Flips the "show typing" setting and stores the new value. */
private fun togglePeopleShowTyping(
    prefs: com.zenmerex.app.AppPrefs,
    typingState: MutableState<Boolean>,
) {
    // Writes the inverse of the current value, then reads it back, so the preference receives the
    // new value (false becomes true, and true is stored).
    setPeopleSettingsFlag(typingState, !peopleSettingsFlag(typingState))
    prefs.peopleShowTyping = peopleSettingsFlag(typingState)
}

@Composable
private fun RowScope.PeopleSettingsSwitch(
    prefs: com.zenmerex.app.AppPrefs,
    typingState: MutableState<Boolean>,
) {
    Switch(
        checked = peopleSettingsFlag(typingState),
        onCheckedChange = remember(prefs) { { value: Boolean -> onPeopleShowTypingChanged(prefs, typingState, value) } },
    )
}

private fun onPeopleShowTypingChanged(
    prefs: com.zenmerex.app.AppPrefs,
    typingState: MutableState<Boolean>,
    value: Boolean,
) {
    // Sets the state before the preference, as the toggle does, so the switch redraws from the
    // same value that is saved.
    setPeopleSettingsFlag(typingState, value)
    prefs.peopleShowTyping = value
}

/** List of blocked people, each with an unblock button. */
@Composable
fun BlockedPage(
    blocked: Map<String, String>,
    busy: String?,
    onBack: () -> Unit,
    onUnblock: (String) -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        PeopleTopBar("Заблокированные", onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
        ) {
            // An empty map shows only the hint on how to block, with no card.
            if (blocked.isEmpty()) {
                PeopleHint("Никого. Заблокировать можно в чате: ⋮ → «Заблокировать».")
            } else {
                PeopleCard {
                    for ((pid, name) in blocked) {
                        PersonLine(name.ifBlank { "Без имени" }, pid, pid) {
                            // While busy is non-null, every row's button is disabled, not only the
                            // row being processed.
                            TextButton(onClick = { onUnblock(pid) }, enabled = busy == null) { Text("Разблокировать") }
                        }
                    }
                }
            }
            // This footer hint shows in both branches, below the list or the empty hint.
            PeopleHint("Заблокированный не узнает об этом; его сообщения и заявки вы не увидите, пока не разблокируете.")
        }
    }
}

/** The badge shown for a person: for the signed-in user, their own badge while premium is
 *  active; for anyone else, the first of their listed badges. */
@Composable
fun rememberPersonBadge(
    client: HappierClient,
    personId: String,
): String? {
    val profileState = client.me.collectAsState()
    val premiumState = client.premium.collectAsState()
    val badgesState = client.badges.collectAsState()
    // An empty personId never counts as the signed-in user, even if the profile id is also empty,
    // so it falls through to the badge map.
    return if (personId.isNotEmpty() && personId == personBadgeProfile(profileState)?.id) {
        // Null when premium state is not loaded yet or premium is inactive.
        personBadgePremium(premiumState)?.takeIf { it.premium }?.badge
    } else {
        // Null when the person has no entry or an empty badge list.
        personBadgeMap(badgesState)[personId]?.firstOrNull()
    }
}

private fun personBadgeProfile(state: State<com.zenmerex.app.core.people.People.Profile?>) = state.value
private fun personBadgePremium(state: State<com.zenmerex.app.core.premium.Premium.State?>) = state.value
private fun personBadgeMap(state: State<Map<String, List<String>>>) = state.value

private fun myProfileIds(state: State<Set<String>>): Set<String> = state.value

/**
 * Returns the current callback held in the state, which takes a suspend source of photo bytes that
 * may yield null.
 */
private fun onPhotoChoice(state: State<((suspend () -> ByteArray?) -> Unit)>): (suspend () -> ByteArray?) -> Unit = state.value
private fun onPhotoCancel(state: State<(() -> Unit)>): () -> Unit = state.value
private fun setPendingPhotoChoice(state: MutableState<PendingAvatarPhoto?>, value: PendingAvatarPhoto?) {
    state.value = value
}

private fun setSnack(state: MutableState<String?>, value: String?) {
    state.value = value
}
