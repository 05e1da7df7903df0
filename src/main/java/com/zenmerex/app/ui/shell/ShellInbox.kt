package com.zenmerex.app.ui.shell

import com.zenmerex.app.ui.chat.AttachmentSource
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Шина «снаружи → внутрь»: расшаренное содержимое, файлы, открытие диалогов,
 * таблиц и вкладок, а также команды оболочке.
 */
class ShellInbox {
    /** Активный ассистент шапки. */
    val assistantProfile = MutableStateFlow<String?>(null)

    // ── «Поделиться»: расшаренное снаружи ───────────────────────────────
    val shares = MutableStateFlow<List<IncomingShare>>(emptyList())
    private val shareIds = mutableSetOf<String>()

    /** Slot for files arriving from outside. */
    val attachments = MutableStateFlow<List<AttachmentSource>>(emptyList())

    // ── Открытые снаружи диалоги ─────────────────────────────────────────
    /** Chat session to open. */
    val openSession = MutableStateFlow<String?>(null)
    /** Table to open. */
    val openTable = MutableStateFlow<String?>(null)
    /** App tab to open. */
    val openTab = MutableStateFlow<String?>(null)
    /** Открытие пришло снаружи, а не из навигации изнутри. */
    val fromOutside = MutableStateFlow(false)
    /** Открыть ассистента шапки. */
    val openAssistant = MutableStateFlow(false)
    /** Открыть разговор с ассистентом. */
    val openAssistantTalk = MutableStateFlow(false)
    /** Открыть конкретную сессию ассистента. */
    val openAssistantSession = MutableStateFlow<String?>(null)

    /** Локальные команды оболочке (см. [ShellCommand]). */
    val commands = MutableSharedFlow<ShellCommand>(extraBufferCapacity = 8)

    /** Состояние навигации суб-экранов: пара флагов. */
    val navigation = MutableStateFlow<Pair<Boolean, Boolean>>(false to false)

    /** Видимость панели. */
    val panelVisible = MutableStateFlow(true)

    /** Число вкладок оболочки. */
    val tabCount = MutableStateFlow(1)

    /**
     * Order matters: a share still queued is returned again before the seen-id check, because its
     * id is also in shareIds. A blank offer returns null without recording its id, so the same id
     * can later arrive with content.
     */
    fun offerShare(id: String, text: String, sources: List<AttachmentSource>): IncomingShare? {
        shares.value.firstOrNull { it.id == id }?.let { return it }
        if (id in shareIds) return null // share with this id was already offered
        if (sources.isEmpty() && text.isBlank()) return null // nothing to offer
        shareIds += id
        // remember at most 64 recent share ids, dropping the oldest
        while (shareIds.size > 64) {
            // mutableSetOf keeps insertion order, so first() is the oldest id. Once 65 ids are
            // held the oldest is dropped, and that id can be offered again.
            shareIds.remove(shareIds.first())
        }
        return IncomingShare(id, text, sources).also { shares.value += it }
    }

    /** Снимает оффер с очереди. */
    fun finishShare(id: String) {
        // The id stays in shareIds, so offering it again returns null. An unknown id leaves an
        // equal list, and the StateFlow does not emit.
        shares.value = shares.value.filter { it.id != id }
    }
}
