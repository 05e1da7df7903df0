/*
 * Builds the header and action rows of an assistant's rights screen in Compose, plus a lookup from
 * permission modes to display titles. RightsPlaceRow shows the place's icon tile and a hint chosen
 * by the place id. RightsPlaceActions must run inside a Column. It may add a folder browser row,
 * then a trust row whose click sets a MutableState flag owned by the caller.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HowToReg
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.canonicalPermissionMode
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.ui.chat.peerTrustSummary
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.RowDivider

/** Header card with the place icon, the assistant's name and a hint for the place. */
@Composable
internal fun RightsPlaceRow(
    place: RightsPlace,
    assistant: Assistants.Assistant
) {
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconTile(icon = place.icon, hue = place.hue)
        Column {
            AppText(
                text = "Права ${assistant.name}",
                style = MaterialTheme.typography.titleMedium
            )
            AppText(
                text = when (place.id) {
                    // A null id gets the personal-chat hint, "game" gets the games warning, and
                    // every other id is treated as a group.
                    null ->
                        "Личный чат → Поручения → Их агенты. Получают эти права. " +
                            "Для существующего проекта нужен доступ на запись к его папке."
                    "game" ->
                        "Открывайте в играх только то, что готовы доверить другим игрокам."
                    else ->
                        "Здесь задаются права ассистента для этой группы. Настройка " +
                            "«Кому отвечает» определяет, чьи обращения запускают ответ. " +
                            "Ответ виден всей группе."
                },
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Adds rows to the caller's Column. It only ever sets showAutoDecide to true, so the caller must
 * reset it.
 */
@Composable
internal fun ColumnScope.RightsPlaceActions(
    supportsRights: Boolean,
    fallbackFolder: AssistantBrowserState?,
    info: SessionInfo?,
    showAutoDecide: MutableState<Boolean>
) {
    // The folder row is shown only where the place has no rights of its own.
    if (!supportsRights && fallbackFolder != null) {
        // The divider after the folder row is drawn only when that row is shown.
        AssistantBrowserRow(fallbackFolder)
        RowDivider(true)
    }
    // info is passed to PeerHolds.chatTrust as is, even when null, and the result becomes the
    // row's value text.
    val trust = peerTrustSummary(PeerHolds.chatTrust(info))
    NavRow(
        icon = Icons.Outlined.HowToReg,
        title = "Принимать без подтверждения от…",
        hue = Hue.Blue,
        value = trust,
        onClick = remember(showAutoDecide) { { showAutoDecide.value = true } }
    )
}

/**
 * The mode is made canonical before matching. Any value other than the three listed falls back to
 * the ask-first title "Спрашивать".
 */
internal fun rightsPermissionTitle(mode: String): String = when (canonicalPermissionMode(mode)) {
    "read-only" -> "Только смотрит"
    "yolo" -> "Без вопросов"
    "safe-yolo" -> "Сам в рабочей папке"
    else -> "Спрашивать"
}
