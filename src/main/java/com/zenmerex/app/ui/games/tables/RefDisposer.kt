/*
 * A Compose effect result that, on dispose, removes its ref from AchievementQuiet.refs via an
 * atomic flow update.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.ui.achievements.AchievementQuiet
import kotlinx.coroutines.flow.update

private class RefDisposer(private val ref: String) : DisposableEffectResult {
  override fun dispose() {
    AchievementQuiet.refs.update { it - ref }
  }
}
