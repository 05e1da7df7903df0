/*
 * Holds two nullable strings as Compose state, so readers recompose whenever renaming or deleting
 * changes.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class ThemeDialogState {
    var renaming by mutableStateOf<String?>(null)

    var deleting by mutableStateOf<String?>(null)
}
