package com.zenmerex.app.ui.chat

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.common.DropdownMenuItem

/**
 * Overflow menu listing [actions] for a message. Danger actions render their label and icon in the
 * error colour.
 *
 * The rows are only built while [expanded]. [extra] is composed after the standard rows.
 */
@Composable
fun MessageActionsMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    actions: () -> List<MessageAction>,
    extra: @Composable () -> Unit = {},
) {
    DropdownMenu(expanded, onDismiss) {
        // Taking actions as a lambda means the list is only computed while the menu is open, so a
        // closed menu never calls it.
        if (expanded) {
            // Each row closes the menu before running its action, so an action that opens another
            // dialog does not stack it over this menu.
            actions().forEach { action ->
                DropdownMenuItem(
                    enabled = action.enabled,
                    onClick = {
                        onDismiss()
                        action.onClick()
                    },
                    leadingIcon = {
                        Icon(
                            action.icon,
                            contentDescription = null,
                            tint = if (action.danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    text = { AppText(action.label, color = if (action.danger) MaterialTheme.colorScheme.error else Color.Unspecified) },
                )
            }
        }
        // This sits outside the expanded check, so extra is composed even while closed.
        extra()
    }
}
