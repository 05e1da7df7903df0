package com.zenmerex.app.ui.shell

import androidx.compose.ui.graphics.Color

/** Translucency bundle for list-like surfaces. */
private data class ListGlass(val color: Color, val minOpacity: Float)
