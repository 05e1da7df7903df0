package com.zenmerex.app.ui.games.tables

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.zenmerex.app.core.sync.HappierClient

/**
 * Keeps [selected] as the account's side set (through [updateSideSet]); [sync] runs once it is
 * kept, and [status] gets a sentence when it wasn't, or null. Without a client nothing is kept.
 */
internal suspend fun syncSideSets(client: HappierClient?, selected: List<String>, sync: () -> Unit, status: MutableState<String?>) {
    if (client == null) return
    val failed = mutableStateOf(false)
    updateSideSet(client, selected, sync, failed)
    status.value = if (failed.value) "Не сохранилось — проверьте связь и попробуйте ещё раз" else null
}
