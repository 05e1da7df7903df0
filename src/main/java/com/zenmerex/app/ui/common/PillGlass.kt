package com.zenmerex.app.ui.common

import androidx.compose.ui.graphics.Color

/** Colours of the glass pill: its track, the pill itself, its shine, and whether it casts a shadow. */
class PillGlass(val track: Color, val pill: Color, val shine: Color, val shadow: Boolean)
