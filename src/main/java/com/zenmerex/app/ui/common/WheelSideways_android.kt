package com.zenmerex.app.ui.common

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.ui.Modifier

/**
 * Sideways wheel scrolling for [state]; on Android the modifier is returned unchanged.
 */
internal fun Modifier.wheelSideways(state: ScrollableState): Modifier = this
