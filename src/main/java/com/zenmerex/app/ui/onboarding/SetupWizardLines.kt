/*
 * Renders two onboarding pieces: a collapsible monospace log viewer and a phone-connection step.
 * The log view keeps its own open/closed state and scrolls to the newest line as lines arrive. The
 * phone step wraps PhoneStepContent in a titled Group and passes through the plan, phone slot and
 * actions unchanged.
 */
package com.zenmerex.app.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.fieldColor
import com.zenmerex.app.ui.theme.MonoStyle

@Composable
internal fun Lines(lines: List<String>, wide: Boolean) {
    // An empty list draws nothing, not even the toggle button.
    if (lines.isEmpty()) return
    // Without keys, remember reads wide only on first composition, so a later change of wide does
    // not reset open.
    var open by remember { mutableStateOf(wide) }
    if (!wide) {
        TextButton(onClick = { open = !open }) { AppText(if (open) "Скрыть журнал" else "Показать журнал") }
    }
    if (!open) return
    val scroll = rememberScrollState()
    // Follow the log like a terminal: jump to the end whenever the line count changes.
    LaunchedEffect(lines.size) { scroll.scrollTo(scroll.maxValue) }
    AppText(
        lines.takeLast(200).joinToString("\n"),
        modifier = Modifier
            .fillMaxWidth()
            .height(if (wide) 260.dp else 180.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(fieldColor())
            .verticalScroll(scroll)
            .padding(12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MonoStyle,
    )
}

@Composable
internal fun PhoneStep(
    plan: SetupPlans.Plan,
    phone: @Composable (onValue: (String) -> Unit) -> Unit,
    actions: WizardActions,
) {
    // A subtitle is passed only when the plan has no phone; otherwise Group gets null.
    val noPhone = plan.phone == null
    Group(
        "Подключите телефон",
        if (noPhone) "С телефона можно продолжить разговор с ассистентами и агентами, где бы вы ни были." else null,
    ) { PhoneStepContent(plan, phone, actions) }
}
