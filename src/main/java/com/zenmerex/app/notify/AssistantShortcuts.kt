package com.zenmerex.app.notify

import android.content.Context
import androidx.core.content.pm.ShortcutManagerCompat
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.phone.AssistantEntrances

// Динамические шорткаты ассистентов: первым идёт шорткат вызова,
// за ним — сессии из списка в пределах лимита лаунчера.
object AssistantShortcuts {
    data class Item(val sessionId: String, val voice: AssistantVoice)

    private const val TAG = "AssistantShortcuts"

    private const val PREFIX = "assistant-"

    // Последний синхронизированный список — повторный синк с тем же
    // набором не трогает меню.
    @Volatile
    private var last: List<Item>? = null

    // Позиции ассистентов в меню шорткатов (1, 2, 3…); не попавшие в меню
    // получают UNLISTED_RANK.
    const val UNLISTED_RANK = 100

    @Volatile
    private var ranks: Map<String, Int> = emptyMap()

    /**
     * Before ranks are first assigned, every session gets UNLISTED_RANK.
     */
    fun rankOf(sessionId: String): Int = ranks[sessionId] ?: UNLISTED_RANK

    // Пересобирает меню шорткатов через setDynamicShortcuts; ассистентам,
    // не влезшим в лимит, обновляются данные через updateShortcuts.
    // Снятые из списка удаляются как устаревшие.
    fun sync(context: Context, items: List<Item>) {
        runCatching {
            // A non-positive limit falls back to 5: four assistants plus the call shortcut.
            val max = ShortcutManagerCompat.getMaxShortcutCountPerActivity(context)
                .takeIf { it > 0 } ?: 5
            // Одно место занимает шорткат вызова.
            val shown = items.take((max - 1).coerceAtLeast(0))
            val current = ShortcutManagerCompat.getDynamicShortcuts(context)
                .associate { it.id to it.shortLabel.toString() }
            val want = shown.associate {
                AssistantNotification.shortcutId(it.sessionId) to it.voice.name
            }
            // Список, ключи и имена совпали с текущими — меню не трогаем.
            if (items == last && current.keys == (listOf("call-assistant") + want.keys).toSet() &&
                want.all { (id, name) -> current[id] == name }
            ) return
            val built = listOf(AssistantEntrances.callShortcut(context)) +
                shown.mapIndexed { i, it ->
                AssistantNotification.shortcut(
                    context, it.sessionId, it.voice, rank = i + 1
                )
            }
            // Ranks are set before setDynamicShortcuts, so on failure rankOf already reports the
            // new order while last stays old and the next call retries.
            ranks = shown.mapIndexed { i, it -> it.sessionId to i + 1 }.toMap()
            if (!ShortcutManagerCompat.setDynamicShortcuts(context, built)) {
                AppLog.w(TAG, "shortcuts not set (rate limit?)")
                return
            }
            // Долгоживущие шорткаты ассистентов, которых нет ни в меню,
            // ни в списке, удаляем явно.
            val liveIds = built.map { it.id }.toSet()
            // A failed lookup removes nothing.
            val stale = runCatching { ShortcutManagerCompat.getShortcuts(context, 8) }
                .getOrDefault(emptyList())
                .map { it.id }
                .filter {
                    // Ids of listed sessions are kept even outside the menu; they are refreshed
                    // below.
                    it.startsWith(PREFIX) && it !in liveIds &&
                        items.none { item -> AssistantNotification.shortcutId(item.sessionId) == it }
                }
            if (stale.isNotEmpty()) {
                runCatching { ShortcutManagerCompat.removeLongLivedShortcuts(context, stale) }
            }
            // Не влезшим в меню только обновляем данные шортката.
            val slim = items.drop(shown.size).map { AssistantNotification.shortcut(context, it.sessionId, it.voice) }
            if (slim.isNotEmpty()) {
                runCatching { ShortcutManagerCompat.updateShortcuts(context, slim) }
            }
            AppLog.i(TAG, "shortcuts: ${built.size} in the menu, ${stale.size} stale removed")
            // Set only after every step, so an early return or exception leaves the next sync to
            // rebuild.
            last = items
        }.onFailure { AppLog.w(TAG, "shortcuts", it) }
    }
}
