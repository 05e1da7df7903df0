package com.zenmerex.app.ui.chat

import com.zenmerex.app.notify.NotifyPolicy

/**
 * Per-chat notification override (the picker itself lives in [ChatNotifySheet]).
 * `null` follows the global mode from the settings; mute silences this chat,
 * always notifies about every reply.
 */
object ChatNotify {
    data class Choice(
        val value: NotifyPolicy.Chat?,
        val title: String,
        val subtitle: String,
    )

    /**
     * List order is the order rows appear in the sheet, and the null entry comes first.
     */
    val choices = listOf(
        Choice(null, "Как везде", "По режиму из «Настройки → Уведомления»"),
        Choice(NotifyPolicy.Chat.Mute, "Не уведомлять", "Ничего не присылать из этого чата"),
        Choice(
            NotifyPolicy.Chat.Always, "Всегда уведомлять",
            "О каждом ответе, даже когда обычно молчим",
        ),
    )

    /**
     * Throws NoSuchElementException if a value has no entry in choices. Null maps to the
     * follow-global entry.
     */
    fun title(value: NotifyPolicy.Chat?) = choices.first { it.value == value }.title
}
