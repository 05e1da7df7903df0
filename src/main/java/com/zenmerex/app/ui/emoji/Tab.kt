/*
 * Holds one tab's identifier, icon vector and text label as fixed values.
 */
package com.zenmerex.app.ui.emoji

import androidx.compose.ui.graphics.vector.ImageVector

internal class Tab(val id: String, val icon: ImageVector, val label: String)
