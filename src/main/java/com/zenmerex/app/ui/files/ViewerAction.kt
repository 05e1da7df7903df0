package com.zenmerex.app.ui.files

import androidx.compose.ui.graphics.vector.ImageVector

// One action a viewer offers
class ViewerAction(val label: String, val icon: ImageVector, val onClick: () -> Unit)
