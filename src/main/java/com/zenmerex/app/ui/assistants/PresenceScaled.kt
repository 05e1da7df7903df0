package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.WindowWidth
import com.zenmerex.app.ui.common.windowClass

// Renders content with the local density multiplied by the given scale; the font scale is kept.
@Composable
fun PresenceScaled(scale: Float, content: @Composable () -> Unit) {
    val d = LocalDensity.current
    // A scale of exactly 1 skips the provider and keeps the ambient density.
    if (scale == 1f) {
        content()
    } else {
        // Example: density 2.0 at scale 1.5 gives 3.0 px per dp. Text scales too, since sp
        // converts through density times font scale.
        CompositionLocalProvider(
            LocalDensity provides
                Density(density = d.density * scale, fontScale = d.fontScale),
            content = content,
        )
    }
}

// Face side size: larger from medium window width upwards.
@Composable
fun commFaceSide(): Dp = if (windowClass().width >= WindowWidth.Medium) 136.dp else 104.dp
