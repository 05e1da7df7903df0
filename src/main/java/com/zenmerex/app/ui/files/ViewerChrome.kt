package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import java.io.File

// What the viewer needs from the window that shows it
interface ViewerChrome {
    // An area the window can be dragged by
    @Composable
    fun DragArea(content: @Composable () -> Unit)

    // The window's own buttons, drawn by the window that owns them
    @Composable
    fun WindowButtons(onClose: () -> Unit, color: Color)

    // Copies the image in the file. Returns whether it could
    fun copyImage(file: File): Boolean
}
