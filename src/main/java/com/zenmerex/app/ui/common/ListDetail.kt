package com.zenmerex.app.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A list beside its detail when there is room for both.
 *
 * With two columns the list takes about a third of the width, kept between
 * 320 and 440 dp, and the detail fills the rest; otherwise only the list is
 * shown.
 */
@Composable
fun ListDetail(
    width: Dp,
    modifier: Modifier = Modifier,
    list: @Composable (Modifier) -> Unit,
    detail: @Composable (Modifier) -> Unit,
) {
    if (twoColumns(width)) {
        Row(modifier, verticalAlignment = Alignment.Top) {
            // Example: 1000 dp gives 360 dp, 800 dp gives 288 raised to 320, and 1400 dp gives 504
            // cut to 440.
            list(
                Modifier.width((width * 0.36f).coerceIn(320.dp, 440.dp)).fillMaxHeight(),
            )
            // weight gives the detail all width the fixed list leaves.
            detail(Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        // Single column: the caller's modifier goes to the list and detail is never composed.
        list(modifier)
    }
}
