/*
 * Supplies shared layout pieces for game screens: a page bar centered within a width cap, a padded
 * section heading, and one id read over both kinds of Going.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.PageBar

// Общий bar страниц игр: заголовок с возвратом и действиями, по центру и не шире 664 dp.
@Composable
fun GamesPageBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
  // Fills the width and aligns top-center, so a capped bar sits centered on wide screens.
  Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
    // The cap comes before the fill, so on a 900 dp screen the bar is 664 dp wide, and on a 400 dp
    // screen it is 400 dp.
    PageBar(title, onBack, Modifier.widthIn(max = 664.dp).fillMaxWidth(), true, actions)
  }
}

/**
 * Side padding is fixed at 28 dp and bottom at 8 dp; only the top gap varies, 10 dp by default.
 */
@Composable
internal fun HomeHeading(title: String, action: String? = null, top: Dp = 10.dp, onAction: () -> Unit = {}) = GroupHeading(
  text = title,
  modifier = Modifier.padding(start = 28.dp, end = 28.dp, top = top, bottom = 8.dp),
  action = action,
  onAction = onAction
)

// ИД партии на доске либо ИД стола.
val Going.id: String
  get() = when (this) { is Going.Board -> v.game.id; is Going.Table -> v.table.id }
