/*
 * Holds ready-made Compose lambdas for chat history search: two LazyItemScope item bodies that
 * show progress rows, and three slots for a search field's icon, label and clear button. Each is a
 * top-level val, so every use shares one lambda instance.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Tam genişlikte, üstten 2dp boşluklu ilerleme satırı. */
internal val lateProgressItem: (@Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = {
    com.zenmerex.app.ui.common.LateProgress(modifier = Modifier.fillMaxWidth().padding(top = 2.dp))
}
/** Sohbet geçmişinde arama sürerken gösterilen bekleme satırı. */
internal val searchProgressItem: (@Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 16dp spinner with a 2dp stroke is sized to sit beside the small bodySmall text, and
        // the Row centres both on each axis.
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        // The onSurfaceVariant colour keeps this status line muted.
        com.zenmerex.app.ui.common.AppText(
            "Ищу в истории чата…",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * This icon has a spoken description, unlike searchIcon, which is decorative and passes null.
 */
internal val clearSearchIcon: @Composable () -> Unit =
    { Icon(Icons.Outlined.Close, contentDescription = "Очистить поиск") }

/**
 * This label names chat history as the search scope.
 */
internal val searchLabel: @Composable () -> Unit = {
    com.zenmerex.app.ui.common.AppText("Поиск в истории чата")
}

internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, contentDescription = null)
}
