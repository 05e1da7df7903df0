/*
 * Holds the four colors used to paint a capsule.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.ui.graphics.Color

class CapsuleLook(
	val fill: Color,
	val glass: Color,
	val rim: Color,
	val shade: Color,
)
