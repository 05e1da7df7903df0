/*
 * Describes a picker entry: a title, an optional icon and subtitle, and a click callback.
 */
package com.zenmerex.app.ui.common

import androidx.compose.ui.graphics.vector.ImageVector

class PickerAction(val title: String, val icon: ImageVector? = null, val subtitle: String? = null, val onClick: () -> Unit)
