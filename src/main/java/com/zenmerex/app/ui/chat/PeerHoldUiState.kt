package com.zenmerex.app.ui.chat

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** UI-состояние удержаний пиров, переживает перекомпоновку. */
internal class PeerHoldUiState {
    /** Ключи, по которым сейчас идёт операция. */
    val busy = mutableStateMapOf<String, Boolean>()
    /** Итог по ключу: текст и флаг. */
    val status = mutableStateMapOf<String, Pair<String, Boolean>>()
}
