/*
 * Turns each achievement navigation ask into changes to shared shell state. Game and To asks both
 * run through jump, which gets the return stack and the chat, key and settings states along with a
 * block that picks the target and then calls inPane. Card asks skip jump and set only
 * AchievementNav.card and SettingsRequest.page, leaving this class's own states alone. Every state
 * is passed in from outside, so the writes here are seen by whoever else holds the same objects.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.achievements.AchievementPlace
import com.zenmerex.app.ui.achievements.AchievementNav
import com.zenmerex.app.ui.settings.SettingsRequest
import kotlinx.coroutines.flow.FlowCollector

// Handles achievement navigation asks: open the earning game directly, jump to a space,
// or point Settings → Achievements at the badge.
internal class AchievementAskCollector(
    private val gameToOpen: MutableState<Pair<String, Long>?>,
    private val space: MutableState<Space>,
    private val screen: MutableState<Screen>,
    private val returns: SnapshotStateList<Return>,
    private val chatOpen: MutableState<Boolean>,
    private val currentKey: MutableState<String>,
    private val peopleKey: MutableState<String?>,
    private val assistantKey: MutableState<String?>,
    private val settingsStart: MutableState<String?>,
    private val persistTabs: Boolean,
    private val railPlace: MutableState<String>,
    private val askedHere: MutableState<Boolean>,
    private val paneAsk: MutableIntState,
) : FlowCollector<AchievementNav.Ask> {
    override suspend fun emit(ask: AchievementNav.Ask) {
        when (ask) {
            // Open the earning game directly.
            is AchievementNav.Ask.Game ->
                jump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, persistTabs) {
                    showGame(gameToOpen, space, screen, ask.id)
                    inPane()
                }
            is AchievementNav.Ask.To -> {
                // Maps the achievement place to a space; None maps to null, so no jump happens at
                // all.
                val dest = when (ask.place) {
                    AchievementPlace.Games -> Space.Games
                    AchievementPlace.Movies -> Space.Movies
                    AchievementPlace.Plans -> Space.Plans
                    AchievementPlace.Memory -> Space.Memory
                    AchievementPlace.People -> Space.People
                    AchievementPlace.Assistants -> Space.Assistants
                    AchievementPlace.None -> null
                }
                if (dest != null) {
                    // This is the same jump wrapper as the Game case, given the same nine
                    // arguments.
                    jump(returns, space, screen, chatOpen, currentKey, peopleKey, assistantKey, settingsStart, persistTabs) {
                        selectSpace(space, screen, dest)
                        inPane()
                    }
                }
            }
            is AchievementNav.Ask.Card -> {
                // Sets the badge id, then asks for the Achievements settings page; no space or
                // screen change is made here.
                AchievementNav.card.value = ask.id
                SettingsRequest.page.value = "Achievements"
            }
        }
    }

    /** On a wide screen the focused pane follows railPlace, so the place jumped to is shown in it too. */
    private fun inPane() {
        // When persistTabs is false this does nothing; otherwise show is asked to put Screen.Chat
        // in the pane.
        if (persistTabs) show(screen, space, railPlace, askedHere, paneAsk, Screen.Chat)
    }
}
