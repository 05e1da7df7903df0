/*
 * Shows a connector install plan as a padded column: the launch text in monospace, then a row with
 * an icon and a short hint. The hint depends on two plan fields, local and pinned, so it shows one
 * of three cases.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.ui.common.AppText

@Composable
internal fun PlanContent(plan: MachineConnectors.InstallPlan) {
    Column(modifier = Modifier.padding(16.dp)) {
        // The launch value is shown verbatim in monospace so it reads as a command or address.
        AppText(
            plan.launch,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodyLarge,
        )
        Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Remote servers, pinned local versions and unpinned local versions each get their own hint
            val (icon, text) = when {
                // This check comes first, so a remote plan gets the internet hint even when pinned
                // is non-null; the hint points the user to the address shown above.
                !plan.local -> Icons.Outlined.Public to "Сервер в интернете — по этому адресу"
                // Only local plans reach this branch, and any non-null pinned value counts as
                // pinned.
                plan.pinned != null -> Icons.Outlined.Lock to "Версия закреплена — обновление только с вашего согласия"
                else -> Icons.Outlined.LockOpen to "Версия не закреплена — каждый запуск берёт последнюю"
            }
            // The content description is null, so screen readers skip the icon and rely on the
            // hint text beside it.
            Icon(icon, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            AppText(
                text,
                Modifier.padding(start = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
