package com.zenmerex.app.ui.plans

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.ui.common.Hue
import kotlin.math.abs

/** Hues an event can wear; the same event keeps its hue. */
private val EventHues = listOf(Hue.Blue, Hue.Green, Hue.Violet, Hue.Orange, Hue.Pink, Hue.Amber)

/** An event's hue, picked by its id so it stays the same across edits. */
fun eventHue(item: PlanItem): Hue = EventHues[abs(item.id.hashCode() % EventHues.size)]

/** A task's round mark: ticked when [done]; a tap toggles it. */
@Composable
fun PlanMark(item: PlanItem, done: Boolean, onToggle: () -> Unit) {
    IconButton(onClick = onToggle, modifier = Modifier.size(48.dp)) {
        Icon(
            if (done) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
            contentDescription = if (done) "Снять отметку с «${item.title}»" else "Отметить «${item.title}» сделанным",
            tint = if (done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
