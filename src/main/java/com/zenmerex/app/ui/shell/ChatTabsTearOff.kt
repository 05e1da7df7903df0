package com.zenmerex.app.ui.shell

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Callback that tears a tab's [ChatPanes] off the tab bar. Null where no
 * tear-off is available.
 */
val LocalTearOffTab = staticCompositionLocalOf<((ChatPanes) -> Unit)?> { null }
