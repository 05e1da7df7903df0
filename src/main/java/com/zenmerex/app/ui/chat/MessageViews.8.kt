package com.zenmerex.app.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatItem
import androidx.compose.foundation.shape.RoundedCornerShape
import com.zenmerex.app.ui.common.AgentSurface
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.solidTile

/**
 * Changing this also moves PlateIndent, which is derived from it.
 */
val PlateTile = 34.dp

// Отступ, на котором начинается текст рядом с плашкой: поле + плашка + зазор.
val PlateIndent = 12.dp + PlateTile + 10.dp

/** Общий сворачиваемый каркас карточки: значок (или цветная плашка) и заголовок
 * слева, опциональное действие и стрелка свёртки справа, дополнительная строка
 * под заголовком и тело ниже, раскрывающееся по нажатию на заголовок. */
@Composable
fun FoldCard(
    expanded: Boolean,
    onToggle: () -> Unit,
    icon: ImageVector,
    title: @Composable () -> Unit,
    iconTint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    showChevron: Boolean = true,
    plateColor: Color? = null,
    trailing: @Composable RowScope.() -> Unit = {},
    headlineExtra: (@Composable () -> Unit)? = null,
    body: @Composable () -> Unit
) {
    AgentSurface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), MaterialTheme.colorScheme.surfaceContainer) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onToggle)
                        .padding(
                            horizontal = 12.dp,
                            vertical = if (plateColor != null) 12.dp else 10.dp
                        ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (plateColor != null) {
                    // Крупная плашка заданного цвета вместо простого значка.
                    IconTile(
                        icon,
                        size = PlateTile,
                        fill = solidTile(plateColor)
                    )
                } else {
                    // Decorative only, so it has no content description; the title carries the
                    // meaning.
                    Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = iconTint)
                }
                Spacer(modifier = Modifier.width(10.dp))
                // weight(1f) lets the title take the leftover width, which pushes trailing and the
                // chevron to the right edge.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    title()
                }
                trailing()
                if (showChevron) {
                    Icon(
                        imageVector = if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                        contentDescription = if (expanded) "Свернуть" else "Развернуть",
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // This sits outside the clickable row and outside AnimatedVisibility, so it stays
            // visible whether the card is expanded or collapsed.
            if (headlineExtra != null) headlineExtra()
            AnimatedVisibility(
                visible = expanded,
                enter = expandVertically(),
                exit = shrinkVertically()
            ) {
                body()
            }
        }
    }
}

@Composable
fun ReasoningView(item: ChatItem.Reasoning) {
    // Keyed by item.key, so each reasoning item keeps its own fold state across recomposition and
    // saved-state restore, and it starts collapsed.
    val state = rememberSaveable(item.key) { mutableStateOf(false) }
    var expanded by state
    // Read once so that the title and the body share the same colour.
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    FoldCard(
        expanded = expanded,
        onToggle = { expanded = !expanded },
        icon = Icons.Outlined.Lightbulb,
        title = {
            reasoningViewTitle(item, tint, state)
        }
    ) {
        reasoningViewBody(item, tint)
    }
}
