package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.CircleButton

// Close button in the page bar, shown only when a close action is given.
@Composable
private fun RowScope.PageBarCloseButton(onClose: (() -> Unit)?) {
    if (onClose != null) CircleButton(Icons.Outlined.Close, "Закрыть", onClose)
}

// Plain read and write access to the page's state holders.
private fun stateFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setStateFlag(state: MutableState<Boolean>, value: Boolean) {
    // Writing a Compose MutableState triggers recomposition of every composable that read it.
    state.value = value
}
/**
 * Null means no issue is held.
 */
private fun readIssue(state: MutableState<RightsIssue?>): RightsIssue? = state.value

@Composable
internal fun ColumnScope.WarningActionRow(navigation: RightsNavigation) {
    // Tapping the row only calls navigation.back(), matching the leading arrow, so it returns to
    // the previous page.
    ActionRow(label = "← Требует внимания", icon = Icons.Outlined.WarningAmber, onClick = { navigation.back() })
}
