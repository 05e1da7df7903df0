/*
 * Declares two private composable slots that render AchievementsMedal at fixed sizes of 34 dp and
 * 32 dp.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

// Слоты с медалью достижений двух размеров
private val medal34: @Composable () -> Unit = { com.zenmerex.app.ui.achievements.AchievementsMedal(34.dp) }
private val medal32: @Composable () -> Unit = { com.zenmerex.app.ui.achievements.AchievementsMedal(32.dp) }
