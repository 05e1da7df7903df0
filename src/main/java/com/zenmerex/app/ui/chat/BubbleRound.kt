package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zenmerex.app.ui.video.TranscribeAt

/** [draw] — отрисовка кружка целиком с заданным модификатором. */
class BubbleRound(
    val draw: @Composable (Modifier, TranscribeAt) -> Unit,
)
