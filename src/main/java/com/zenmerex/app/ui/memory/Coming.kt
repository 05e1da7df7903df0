package com.zenmerex.app.ui.memory

import androidx.compose.ui.graphics.vector.ImageVector

/** A section not available yet, shown with a title, text and icon. */
private class Coming(val title: String, val text: String, val icon: ImageVector)
