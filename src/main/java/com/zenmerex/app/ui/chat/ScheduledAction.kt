package com.zenmerex.app.ui.chat

import androidx.compose.ui.graphics.vector.ImageVector

/** Пункт меню: подпись, иконка и действие по нажатию. */
data class ScheduledAction(val label: String, val icon: ImageVector, val onClick: () -> Unit)
