package com.zenmerex.app.core.outbox

interface OutboxPersistence {
    fun load(): String?
    fun save(json: String?)

    /** По умолчанию просто сохраняет [json]; [draftKeys] не используются. */
    fun acceptDraft(json: String?, draftKeys: List<String>) {
        // The default ignores draftKeys and behaves exactly like save.
        save(json)
    }
}
