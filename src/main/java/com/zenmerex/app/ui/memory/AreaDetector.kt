package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.Hint

/** Первая строка группы «Области»: как область нового воспоминания определяется сама. */
@Composable
internal fun AreaDetector() {
    Hint(
        "Область определяется по компьютеру, на котором идёт разговор.",
        Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
    )
}
