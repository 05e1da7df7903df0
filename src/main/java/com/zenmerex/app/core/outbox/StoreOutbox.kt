package com.zenmerex.app.core.outbox

import com.zenmerex.app.PrefStore

/** Persists the outbox and, in the same write, removes drafts it accepted. */
internal fun storeOutbox(prefs: PrefStore, account: String, json: String?, draftKeys: List<String>) {
    val outboxKey = "outbox_$account"
    val draftPrefKeys = draftKeys.map { "draft_$it" }
    val rollbackKeys = draftPrefKeys + outboxKey
    // Snapshot every touched key before editing, so a failed commit can be undone key by key.
    val previous = rollbackKeys.associateWith { prefs.getString(it, null) }
    val edit = prefs.edit()
    if (json == null) edit.remove(outboxKey) else edit.putString(outboxKey, json)
    draftPrefKeys.forEach { edit.remove(it) }
    if (edit.commit()) return

    // If commit() fails after publishing partial changes, restore the original
    // values before surfacing failure.
    val edits = previous.filterTo(mutableMapOf()) { (key, value) -> prefs.getString(key, null) != value }
    if (edits.isNotEmpty()) {
        prefs.edit().also { rollback ->
            edits.forEach { (key, value) -> if (value == null) rollback.remove(key) else rollback.putString(key, value) }
        }.apply()
    }
    throw IllegalStateException("Не удалось сохранить сообщение на устройстве")
}
