package com.zenmerex.app.ui.emoji

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot

import com.zenmerex.app.core.emoji.EmojiCatalog

/**
 * The loaded emoji catalogue, held once.
 */
internal object EmojiCatalogCache {
    // Created inside its own snapshot, which is disposed right after.
    private val state: MutableState<EmojiCatalog?> = Snapshot.takeSnapshot().run {
        try {
            // The state is made inside its own isolated snapshot, not in whichever snapshot is
            // current when the object first loads.
            enter { mutableStateOf<EmojiCatalog?>(null) }
        } finally {
            dispose()
        }
    }

    var value: EmojiCatalog? by state
        private set

    const val PATH = "emoji/emoji.txt"

    /** Loads and holds the catalogue; null when it could not be read or parsed. */
    fun load(read: () -> String): EmojiCatalog? {
        // Once a catalogue is held, read is never called again.
        value?.let { return it }
        // A failure is not cached: value stays null, so the next call reads and parses again.
        return runCatching { EmojiCatalog.parse(read()) }.getOrNull()?.also { value = it }
    }

    /** Hands over a catalogue parsed elsewhere. */
    fun seed(catalog: EmojiCatalog) { value = catalog }
}
