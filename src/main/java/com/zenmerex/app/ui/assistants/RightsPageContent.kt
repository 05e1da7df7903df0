/*
 * Renders the body of one assistant rights screen inside a spaced column, with the content chosen
 * by the current destination. Rows move to other screens by calling navigation.open, while a
 * chosen issue or the request to show places is written into MutableState holders that the caller
 * owns. The sandbox state and its status may both be null. Every check on them treats a missing
 * value as off or not caged, and the online flag additionally gates the checking actions.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantSandbox
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.RowDivider
import kotlinx.serialization.json.JsonObject

// Lays out the assistant rights page body for each rights destination.

@Composable
internal fun ColumnScope.rightsPageContent(
    destination: RightsDestination,
    locked: Boolean,
    online: Boolean,
    state: AssistantSandboxState?,
    issues: List<RightsIssue>,
    subtitle: String,
    navigation: RightsNavigation,
    places: List<RightsPlace>,
    heading: String?,
    placesState: State<JsonObject>,
    client: HappierClient,
    info: SessionInfo,
    mode: Assistants.AnswerMode,
    placesShown: MutableState<Boolean>,
    place: RightsPlace?,
    assistant: Assistants.Assistant,
    selectedIssue: MutableState<RightsIssue?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        when (destination) {
            RightsDestination.Home -> {
                Group {
                    rightsGroupRows(locked, online, state, issues, subtitle, navigation)
                }
                // Reading placesState.value here subscribes this composable to changes in the
                // places settings, so it recomposes when they change.
                val placesJson = placesState.value
                // Checking is offered only when the status reports on as exactly true and the
                // computer is online, so a null state or status disables it.
                RightsPlaces(
                    places = places, assistantKey = heading.orEmpty(), settings = placesJson,
                    canCheck = state?.status?.on == true && online,
                    onPlace = { navigation.open(RightsDestination.Place(it.id)) },
                    onCheck = { placesShown.value = true },
                )
                Group("Когда спрашивает") {
                    // The value shown is the title derived from the session's permission mode, not
                    // from the answer mode used by the row below.
                    NavRow("Действия", value = rightsPermissionTitle(info.permissionMode),
                        icon = Icons.Outlined.TouchApp, hue = Hue.Pink, onClick = { navigation.open(RightsDestination.Questions) })
                    RowDivider()
                    NavRow(
                        title = "Вопросы агентов",
                        value = mode.title,
                        icon = Icons.Outlined.HowToReg, hue = Hue.Pink,
                        onClick = { navigation.open(RightsDestination.Questions) },
                    )
                }
            }

            RightsDestination.Cage -> {
                // The offline notice does not hide the rest of this screen, so the last known
                // state is still shown beneath it.
                if (!online) Notice("Компьютер ассистента не в сети.")

                if (state != null) {
                    state.status?.let { Hint(AssistantSandbox.caption(it)) }
                    // This hint appears only when nothing is reported, no check is running and the
                    // computer is online. Offline, the notice above is shown instead.
                    if (state.status == null && !state.checking && online)
                        Hint("Компьютер не сообщил состояние клетки.")

                    AssistantSandboxExtras(client, info, state, false)

                    Group {
                        // The label changes while a check runs. The button stays disabled offline
                        // or mid-check, so recheck cannot be started twice.
                        ActionRow(
                            if (state.checking) "Проверяем…" else "Проверить снова",
                            enabled = online && !state.checking,
                            onClick = state.recheck,
                        )
                    }
                }
            }

            // A tapped issue is stored in selectedIssue, and the caller decides what to show for
            // it.
            RightsDestination.Attention -> RightsAttention(
                issues,
                places,
                state,
                onIssue = { selectedIssue.value = it },
            )

            // The caged flag passed on is false whenever the state or its status is missing.
            RightsDestination.Questions -> RightsQuestions(
                client,
                info,
                subtitle,
                mode,
                heading,
                state?.status?.ownChatCaged == true,
            )

            is RightsDestination.Place -> {
                val visiblePlace = place
                if (visiblePlace == null) {
                    // The destination can outlive its place, for example after the places list
                    // changes, so a null place gets a notice instead of a page.
                    Notice("Это место больше недоступно.")
                } else {
                    // Keying on the place id gives each place its own composition state, so
                    // switching places does not carry remembered values across.
                    key(visiblePlace.id) {
                        // Место без id остаётся в списке, только если своя комната в клетке.
                        val ownChatCaged = state?.status?.ownChatCaged == true
                        val destinations = places.filter { it.id != null || ownChatCaged }
                        RightsPlacePage(
                            client,
                            assistant,
                            visiblePlace,
                            destinations,
                            state,
                            issues,
                            destination.issue,
                        )
                    }
                }
            }
        }

    }
}
