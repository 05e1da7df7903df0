package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.files.FileActions
import java.io.File

/**
 * Keeps the waiting recordings one after another and reports what was saved.
 * A recording that cannot be kept directly is handed to `saveAs`, which ends
 * the run.
 */
internal suspend fun saveKeptRecordings(
    waiting: List<File>,
    actions: List<FileActions>,
    all: List<File>,
    dictator: Dictator,
    picked: MutableState<Set<String>>,
    saving: MutableState<Boolean>,
) {
    val done = mutableListOf<String>()
    for (file in waiting) {
        // actions lines up with all by index, so every waiting file must appear in all.
        val action = actions[all.indexOf(file)]
        val kept = try {
            action.keep(file)
        } catch (e: Throwable) {
            dictator.tell("Не сохранилось: ${ErrorText.of(e)}")
            // Stop at the first failure; recordings kept before it are still reported below.
            break
        }
        if (kept == null) {
            action.saveAs(file)
            // When every recording was waiting, only this one stays picked;
            // otherwise it is added to the current picks.
            val rest = if (waiting.size == all.size) emptySet<String>() else picked.value
            picked.value = rest + file.path
            break
        }
        done += kept.where
    }
    when {
        done.size == 1 -> dictator.tell("Сохранено: ${done[0]}")
        // Several saves name only the first location, cut before its " · " part.
        done.size > 1 -> dictator.tell(
            "Сохранено записей: ${done.size} — ${done[0].substringBefore(" · ")}")
    }
    saving.value = false
}
