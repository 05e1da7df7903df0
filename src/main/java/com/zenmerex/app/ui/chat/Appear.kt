package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * True when [ready] and [key] is not in [seen]. The answer is remembered per [key], so a row keeps
 * the value it got on its first composition.
 */
@Composable
fun rememberFresh(key: String, ready: Boolean, seen: Set<String>): Boolean = remember(key) {
    ready && key !in seen
}

/**
 * Rise from [rise] below (18dp by default) while fading in over 340ms; a no-op unless [play].
 */
@Composable
fun Modifier.appearFromBelow(play: Boolean, rise: Dp = 18.dp): Modifier {
    if (!play) return this
    val shown = remember { Animatable(0f) }
    // Keyed on Unit, the fade runs once each time this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { shown.animateTo(1f, tween(340, easing = FastOutSlowInEasing)) }
    val risePx = with(LocalDensity.current) { rise.toPx() }
    return graphicsLayer {
        alpha = shown.value
        // At shown 0.5 with 18dp on a 2x density, risePx is 36 and the row sits 18px low.
        translationY = (1f - shown.value) * risePx
    }
}
