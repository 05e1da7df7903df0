/*
 * Pairs a title and a vector icon with a callback that takes no arguments.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.ui.graphics.vector.ImageVector

class ProfileAction(val title: String, val icon: ImageVector, val onClick: () -> Unit)
