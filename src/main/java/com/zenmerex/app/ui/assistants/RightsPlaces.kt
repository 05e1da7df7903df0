/*
 * Builds the Compose rows of an assistant's rights screen: a cage status row with an optional
 * attention row, a label mapping for issue locations, and a collapsible list of open places.
 * cageStatus picks the status text, and rightsGroupRows sends row taps through RightsNavigation.
 * RightsPlaces reads window summaries for each place from the settings JSON through
 * AssistantWindows and keeps only its expanded flag as local state.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.RowDivider
import kotlinx.serialization.json.JsonObject

/**
 * The first matching branch wins, so an offline computer hides any sandbox result. The working
 * text needs ownChatCaged true, state "ready" and no Cage issue. For example, hasComputer true
 * with online false gives the offline text whatever the sandbox says.
 */
private fun cageStatus(hasComputer: Boolean, online: Boolean, sandbox: AssistantSandboxState?, issues: List<RightsIssue>): String =
    when {
        hasComputer && !online -> "Компьютер не в сети"
        sandbox?.checking == true -> "Проверяем клетку…"
        sandbox?.status?.ownChatCaged == true && sandbox.status.state == "ready" && issues.none { it.kind == RightsIssue.Kind.Cage } -> "Клетка работает"
        sandbox?.status?.ownChatCaged == false -> "Клетка в группах"
        // This is reached when ownChatCaged is null, or when it is true but the state is not ready
        // or a Cage issue exists.
        sandbox?.status?.on == false -> "Нужно обновление"
        sandbox?.status == null -> "Статус клетки неизвестен"
        else -> "Клетка"
    }

@Composable
internal fun ColumnScope.rightsGroupRows(
    hasComputer: Boolean,
    online: Boolean,
    sandbox: AssistantSandboxState?,
    issues: List<RightsIssue>,
    cageDetail: String,
    nav: RightsNavigation,
) {
    NavRow(
        cageStatus(hasComputer, online, sandbox, issues),
        cageDetail,
        Icons.Outlined.Shield,
        tint = Hue.Leaf,
    ) { nav.open(RightsDestination.Cage) }
    // The badge counts every issue, not only cage ones.
    if (issues.isNotEmpty()) {
        RowDivider(true)
        NavRow(
            "Требует внимания",
            icon = Icons.Outlined.WarningAmber,
            badge = issues.size.toString(),
            tint = Hue.Amber,
        ) { nav.open(RightsDestination.Attention) }
    }
}
/**
 * Exact names are checked before prefixes, and any other non-null value gets the generic label.
 */
internal fun rightsIssuePlace(where: String?): String? = when {
    where == null -> null
    where == "личка" -> "Личный чат"
    where == "game" -> "Игры"
    where.startsWith("work:") -> "Поручение"
    where.startsWith("группа ") -> "Группа"
    else -> "Другое место"
}

@Composable
internal fun RightsPlaces(
    places: List<RightsPlace>,
    assistantKey: String,
    settings: JsonObject,
    canCheck: Boolean,
    onPlace: (RightsPlace) -> Unit,
    onCheck: () -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // The collapsed view shows the first four places. Nothing here resets expanded, so once opened
    // the list stays full.
    val visible = if (expanded) places else places.take(4)
    Group("Что открыто") {
        visible.forEachIndexed { index, place ->
            if (index > 0) RowDivider(true)
            val open = if (place.id == null) AssistantWindows.summary(AssistantWindows.of(settings, assistantKey))
                else AssistantWindows.placeSummary(AssistantWindows.ofPlace(settings, assistantKey, place.id))
            NavRow(place.title, if (place.id == null) "Поручения · $open" else open, place.icon, tint = place.hue) { onPlace(place) }
        }
        // This row appears only while some places are hidden, and tapping it expands the list.
        if (places.size > visible.size) {
            RowDivider(true)
            NavRow("Все группы", icon = Icons.Outlined.Groups, badge = (places.size - 2).toString(), tint = Hue.Violet) { expanded = true }
        }
        if (canCheck) {
            RowDivider(true)
            NavRow("Проверить путь", "Где открыта папка", Icons.Outlined.Search, tint = Hue.Green, onClick = onCheck)
        }
    }
}
