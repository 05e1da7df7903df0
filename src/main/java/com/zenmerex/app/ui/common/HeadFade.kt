package com.zenmerex.app.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** Two fade levels, [clear] and [whole], held in snapshot state. */
class HeadFade { var clear by mutableFloatStateOf(0f); var whole by mutableFloatStateOf(0f) }
