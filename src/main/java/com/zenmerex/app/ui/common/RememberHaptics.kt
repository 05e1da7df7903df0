package com.zenmerex.app.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import com.zenmerex.app.ui.theme.LocalDisplayPrefs

/** The app's haptics, bound to the user's "Haptics" preference. The preference is read
 *  at call time, so a toggle applies without rebinding any call site. */
@Composable
fun rememberHaptics(): Haptics {
    val feedback = LocalHapticFeedback.current
    // rememberUpdatedState lets the lambda remembered below see the latest preference, even though
    // that lambda is never recreated for it.
    val on by rememberUpdatedState(LocalDisplayPrefs.current.haptics)
    // Keyed only on feedback, so toggling haptics keeps the same instance.
    return remember(feedback) { Haptics(feedback) { on } }
}

/** [onClick] preceded by a tap haptic. */
@Composable
fun withTap(onClick: () -> Unit): () -> Unit {
    val h = rememberHaptics()
    val click by rememberUpdatedState(onClick)
    // The returned lambda stays stable across recompositions yet always calls the newest onClick.
    return remember(h) { { h.tap(); click() } }
}

/** [onClick] preceded by a segment tick haptic. */
@Composable
fun withTick(onClick: () -> Unit): () -> Unit {
    val h = rememberHaptics()
    val click by rememberUpdatedState(onClick)
    return remember(h) { { h.tick(); click() } }
}

/**
 * A `Modifier.clickable` with [Role.Button] whose click plays a tap haptic first.
 */
fun Modifier.tapClickable(
    enabled: Boolean = true,
    onClickLabel: String? = null,
    onClick: () -> Unit,
): Modifier = composed {
    // composed gives each use site its own remembered haptics and click wrapper.
    clickable(enabled = enabled, onClickLabel = onClickLabel, role = Role.Button, onClick = withTap(onClick))
}
