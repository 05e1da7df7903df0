package com.zenmerex.app.ui.common

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The button *size* axis (orthogonal to [ButtonKind]).  Four steps, each a
 * fixed box height + inset + label size, so every button that shares a size lines up to the
 * pixel: [Large], [Regular], [Small], and [Chip].
 */
enum class ButtonSize(val height: Dp, val padding: Dp, val fontSize: TextUnit) {
    /**
     * Each step down drops 8dp of height, 4dp of padding and 1sp of font.
     */
    Large(52.dp, 24.dp, 16.5.sp),
    Regular(44.dp, 20.dp, 15.5.sp),
    Small(36.dp, 16.dp, 14.5.sp),
    Chip(28.dp, 12.dp, 12.5.sp),
}
