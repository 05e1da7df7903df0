/*
 * Lays out one block of a group as a padded column, with an optional label-styled title above the
 * caller's content.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText

/** Блок внутри группы: необязательный заголовок и содержимое с отступами. */
@Composable
internal fun Section(title: String?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Padding is chained after the caller's modifier, so it applies inside any size or background
    // the caller set.
    Column(modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        // With a null title, no heading is drawn and the content starts at the top padding.
        if (title != null) AppText(title, style = MaterialTheme.typography.labelLarge)
        content()
    }
}
