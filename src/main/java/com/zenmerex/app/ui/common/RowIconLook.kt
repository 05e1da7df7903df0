package com.zenmerex.app.ui.common

import androidx.compose.ui.graphics.Color

/**
 * The look of a row icon: its [hue], and optional [fill] and [tint] colours.
 */
internal class RowIconLook(
  val hue: Hue,
  val fill: Color? = null,
  val tint: Color? = null,
)
