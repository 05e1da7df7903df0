package com.zenmerex.app.ui.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * If chosen is outside 0 until count, every tab's open and trail start at 0. A count of 0 gives
 * empty lists.
 */
class CapsuleMotion(count: Int, chosen: Int,) {
	/** How far open each tab is; the chosen tab starts fully open. */
	val open = List(count) { i ->
		Animatable(if (i == chosen) 1f else 0f,)
	}

	/** Trail amount per tab; the chosen tab starts at full. */
	val trail = List(count) { i ->
		Animatable(if (i == chosen) 1f else 0f,)
	}

	/** Bump per tab, every tab starting at 1. */
	val bump = List(count) { i ->
		Animatable(1f,)
	}

	var rightward = true

	var chosen = chosen
}
