package com.zenmerex.app.ui.chat

import kotlinx.coroutines.delay
import java.util.Locale

// Подсказки упоминаний файлов: после короткой паузы берёт список файлов проекта у машины,
// отбирает до 8 путей по запросу и публикует варианты вставки "@<путь> ".
internal suspend fun ChatController.suggestionsUpdate(q: String, machineId: String, root: String) {
    delay(150)
    // A failed fetch returns early, keeping the previous suggestions.
    val files = runCatching { client.projectFiles(machineId, root) }.getOrElse { return }
    // Paths whose file name starts with q rank first, then shorter ones: for q "ma", "src/main.kt"
    // precedes "lib/format.kt".
    val match = if (q.isEmpty()) files.take(8)
    else files.filter { it.lowercase().contains(q) }.sortedWith(compareBy<String> { !it.substringAfterLast('/').lowercase(Locale.ROOT).startsWith(q) }.thenBy { it.length }).take(8)
    _suggestions.value = match.map { p ->
        ChatController.Suggestion(path = p.substringAfterLast('/'), dir = p.substringBeforeLast('/', "").takeIf { it.isNotBlank() }, insert = "@$p ")
    }
}
