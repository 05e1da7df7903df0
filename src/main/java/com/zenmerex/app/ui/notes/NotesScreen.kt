/*
 * Shows the notes screen by filling the available space with the theme background and passing the
 * client and back handler to NotesScreenBody.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.sync.HappierClient

private const val NEW_PREFIX = "new:"

// Lays out the notes screen on a themed background and hands its content to NotesScreenBody.
@Composable
fun NotesScreen(client: HappierClient, modifier: Modifier = Modifier, onBack: (() -> Unit)? = null) {
    // The caller's modifier comes first in the chain, so its constraints apply before fillMaxSize
    // and the background.
    BoxWithConstraints(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // A null onBack becomes a no-op lambda, so NotesScreenBody gets a non-null handler.
        NotesScreenBody(client, onBack ?: {})
    }
}
