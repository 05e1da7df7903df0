/*
 * Puts the given words into OnScreen under a key that lasts for the composition, for the current
 * LocalTalkHost. It registers again when the words, depth or host change, and removes the entry on
 * dispose. Null or blank words add nothing.
 */
package com.zenmerex.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

@Composable
fun ScreenName(words: String?, depth: OnScreen.Depth = OnScreen.Depth.Page) {
    val key = remember { Any() }
    val host = LocalTalkHost.current
    DisposableEffect(words, depth, host) {
        if (!words.isNullOrBlank()) OnScreen.put(key, words, depth, host)
        onDispose { OnScreen.remove(key) }
    }
}
