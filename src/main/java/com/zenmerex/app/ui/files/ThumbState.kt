/*
 * Either loading, ready with a bitmap, or failed with a reason; being sealed, a when over it is
 * exhaustive.
 */
package com.zenmerex.app.ui.files

import androidx.compose.ui.graphics.ImageBitmap

internal sealed interface ThumbState {
    data object Loading : ThumbState
    data class Ready(val bmp: ImageBitmap) : ThumbState
    data class Failed(val why: String) : ThumbState
}
