package com.zenmerex.app.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf

/** Блокировка боковой выезжалки, доступная дереву композиции. */
val LocalSideMenuLock = staticCompositionLocalOf<SideMenuLock?> { null }

/**
 * Пока [active], держит блокировку боковой выезжалки. No-op, если
 * [LocalSideMenuLock] не задан.
 */
@Composable
fun HoldSideMenu(active: Boolean) {
    val lock = LocalSideMenuLock.current ?: return
    // Keyed on active: when it flips, the old effect is disposed before the new one runs. Each
    // onDispose sees its own active, so every hold is paired with exactly one release.
    DisposableEffect(lock, active) {
        if (active) lock.hold()
        onDispose { if (active) lock.release() }
    }
}
