package com.zenmerex.app.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A window class fixed for everything below it; null means [windowClass] measures the window.
 */
val LocalWindowClass = staticCompositionLocalOf<WindowClass?> { null }

/** How wide a continuous column reads before the lines stretch too long to follow. */
val ReadableWidth = 720.dp

/** How wide a chat column is allowed to grow. */
val ChatColumnWidth = 1040.dp

/** Does a column of this width get walls beside it? */
fun twoColumns(width: Dp): Boolean = WindowWidth.of(width) >= WindowWidth.Expanded

/**
 * The window's class from the measured container, unless [LocalWindowClass] provides one.
 *
 * We measure the *container*, not the screen, and never decide from a platform name.
 */
@Composable
fun windowClass(): WindowClass {
    // A provided class ends the call here, and the container is never measured.
    LocalWindowClass.current?.let { return it }
    // containerSize is in pixels and must become dp before it meets the dp thresholds.
    val size = LocalWindowInfo.current.containerSize
    val density = LocalDensity.current
    // At density 2, a 1800 by 900 px container becomes 900 by 450 dp, which is Expanded yet low.
    return WindowClass.of(width = with(density) { size.width.toDp() }, height = with(density) { size.height.toDp() })
}

/**
 * Bounds a continuous column to [max]: centered while the window is wider, the window's own
 * width while it is not.
 */
fun Modifier.readableWidth(max: Dp = ReadableWidth): Modifier =
    this.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = max).fillMaxWidth()
