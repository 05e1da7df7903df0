package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.ui.files.FileActions
import java.io.File

/**
 * Saves the [pending] recordings one by one through their file actions ([actions] follow [all]'s order),
 * marking each saved path in [done]. The user is told where they went; when some were not saved, [saved] is
 * cleared so that one more tap saves the rest.
 */
internal suspend fun saveRecordings(
    pending: List<File>,
    actions: List<FileActions>,
    all: List<File>,
    dictator: Dictator,
    done: MutableState<Set<String>>,
    saved: MutableState<Boolean>,
) {
    var where: String? = null
    var missed = 0
    for (take in pending) {
        val i = all.indexOf(take)
        val at = if (i >= 0) runCatching { actions[i].save(take) }.getOrNull() else null
        if (at == null) { missed++; continue }
        where = at
        done.value = done.value + take.path
    }
    where?.let { dictator.tell(if (pending.size - missed > 1) "Записи сохранены: $it" else "Запись сохранена: $it") }
    if (missed > 0) {
        dictator.tell("Не удалось сохранить: $missed")
        saved.value = false
    }
}
