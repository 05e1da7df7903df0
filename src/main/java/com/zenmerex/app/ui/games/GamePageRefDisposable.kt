/*
 * A Compose effect result that removes its ref from AchievementQuiet.refs on disposal.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.DisposableEffectResult

import com.zenmerex.app.ui.achievements.AchievementQuiet

import kotlinx.coroutines.flow.update

class GamePageRefDisposable(private val ref: String) : DisposableEffectResult {
	override fun dispose() {
		// update reapplies the removal if refs changes concurrently.
		AchievementQuiet.refs.update { it - ref }
	}
}
