package com.zenmerex.app.ui.common

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Extra air above and below a bar's row.  Defaults to none.
 */
data class BarInsets(val top: Dp = 0.dp, val bottom: Dp = 0.dp)
