package com.zenmerex.app.core.model

import com.zenmerex.app.core.assistants.IdleNotices

/** Сворачивает ПОДРЯД идущие [ChatItem.Note] с одинаковым ключом [ChatItem.Note.group]
 *  в [ChatItem.NoteGroup] размером от [MIN]. Не-Note элементы и заметки с другим ключом
 *  разрывают серию, хронология нигде не переупорядочивается. Заголовок группы выводится
 *  из её ключа и размера. */
object NoteGroups {

    /** Минимальный размер группы — короче не сворачиваем. */
    const val MIN = 2

    /** Ключ группы идл-наблюдалки (namespace `peer:`/`idle:`) по исходу уведомления.
     *  `peer` перехватывается раньше idle. */
    fun idleGroup(n: IdleNotices.Notice): String =
        (if (n.peer != null) "peer:" else "idle:") + n.outcome

    fun join(items: List<ChatItem>): List<ChatItem> {
        // With no groupable note, the same list instance is returned instead of a copy.
        if (items.none { it is ChatItem.Note && it.group != null }) return items
        val out = ArrayList<ChatItem>(items.size)
        var i = 0
        while (i < items.size) {
            val note = items[i] as? ChatItem.Note
            val group = note?.group
            if (note == null || group == null) { out.add(items[i]); i++; continue }
            var j = i + 1
            while (j < items.size) {
                val m = items[j] as? ChatItem.Note
                // A non-Note or a Note with a null group gives null here, which never equals the
                // non-null key, so either one ends the run.
                if (m?.group != group) break
                j++
            }
            // Only Notes with this key got past the inner loop, so the cast always holds.
            val run = items.subList(i, j).map { it as ChatItem.Note }
            if (run.size >= MIN) {
                // The group id comes from the run's first note, so it stays the same while later
                // notes extend the run.
                out.add(
                    ChatItem.NoteGroup(
                        "notes-${note.key}",
                        run,
                        title(group, run),
                    ),
                )
            } else {
                out.addAll(run)
            }
            // j is at least i + 1, so the loop always advances.
            i = j
        }
        return out
    }

    /**
     * For a key not listed, `first()` throws on an empty list; `join` always passes at least MIN
     * notes. Three notes give "<first text> · и ещё 2".
     */
    fun title(group: String, notes: List<ChatItem.Note>): String {
        val n = notes.size
        return when (group) {
            "idle:done" -> "Агенты закончили работу: $n"
            "idle:held" -> "Закончили ход, но ещё заняты: $n"
            "idle:unanswered" -> "Закончили и ждут ответа: $n"
            "idle:gone" -> "Сняты подписки: $n"
            "peer:done" -> "Ответы ассистентов: $n"
            "idle:failed" -> "Ход с ошибкой: $n"
            "idle:stopped" -> "Агенты остановились: $n"
            "idle:expired" -> "Подписки истекли: $n"
            "idle:cancelled" -> "Ход прерван: $n"
            // Прочие группы: текст первой заметки и число остальных.
            else -> "${notes.first().text} · и ещё ${n - 1}"
        }
    }

}
