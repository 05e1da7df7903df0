/*
 * Immutable label, icon and click callback for one header button.
 */
package com.zenmerex.app.ui.people

import androidx.compose.ui.graphics.vector.ImageVector

class HeaderButton(val label: String, val icon: ImageVector, val onClick: () -> Unit)
