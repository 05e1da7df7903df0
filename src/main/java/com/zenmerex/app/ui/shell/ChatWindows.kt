package com.zenmerex.app.ui.shell

import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import com.zenmerex.app.platform.onMiddleClick
import com.zenmerex.app.ui.common.DropdownMenuItem

/** Opens a chat in a window; null when not provided. */
val LocalOpenChatWindow = staticCompositionLocalOf<((String) -> Unit)?> { null }

/**
 * Null when not provided; readers must handle its absence.
 */
val LocalWindowOnScreen = staticCompositionLocalOf<(() -> Boolean)?> { null }

/**
 * Opens a chat as a tab in this window. Null when not provided (then callers
 * simply don't offer the "open in tab" affordance).
 */
val LocalOpenChatTab = staticCompositionLocalOf<((String, Boolean) -> Unit)?> { null }

/** Summon a helper to a chat; null when not provided. */
val LocalSummonHelper = staticCompositionLocalOf<((String) -> Unit)?> { null }

/** Standard right-click menu entry: open this chat in a new tab of the workspace. */
@Composable
fun OpenInTabItem(chat: String, onDone: () -> Unit) {
    // Without a tab host the item is not emitted at all, so the menu shows no entry.
    val openChatTab = LocalOpenChatTab.current ?: return
    com.zenmerex.app.ui.common.DropdownMenuItem(
        text = { androidx.compose.material3.Text("Open in new tab") },
        onClick = {
            onDone()
            openChatTab(chat, true)
        },
        leadingIcon = { androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.AutoMirrored.Outlined.OpenInNew, null) },
    )
}

/**
 * Wires middle-click on [chat] to open it as a tab. No-op when no tab host is
 * provided.
 */
@Composable
fun Modifier.middleClickOpensTab(chat: String): Modifier {
    // Without a tab host the modifier chain is returned unchanged.
    val openChatTab = LocalOpenChatTab.current ?: return this
    // Middle-click passes false where the menu entry passes true.
    return onMiddleClick { openChatTab(chat, false) }
}
