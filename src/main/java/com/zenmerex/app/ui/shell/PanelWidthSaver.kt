/*
 * Copies the current panel width into the stored preference when invoked. The scope and float
 * arguments are ignored, so what gets saved is whatever the width state holds at that moment.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

import com.zenmerex.app.AppPrefs

import kotlinx.coroutines.CoroutineScope

/**
 * Remember the width the person chose.
 */
internal class PanelWidthSaver(private val prefs: AppPrefs, private val panelWidth: MutableState<Dp>) :
    suspend (CoroutineScope, Float) -> Unit {
    override suspend fun invoke(receiver: CoroutineScope, value: Float) {
        prefs.chatsPanelWidth = panelWidthValue(panelWidth)
    }
}
