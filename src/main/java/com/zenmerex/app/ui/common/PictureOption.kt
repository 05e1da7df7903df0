/*
 * Pairs a value and a title with a soon flag and a composable picture drawn in a BoxScope.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

class PictureOption<T>(val value: T, val title: String, val soon: Boolean = false, val picture: @Composable BoxScope.() -> Unit)
