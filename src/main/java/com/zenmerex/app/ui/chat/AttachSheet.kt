/*
 * Draws two chat bottom sheets inside AdaptiveSheet: a queue of messages not yet sent, and a
 * picker for attachments with an optional video quality choice. Neither sheet changes data itself;
 * each action goes to a callback, and the caller must pass in the updated items list or
 * videoQuality for the screen to change. The only local state is which queue item is being edited.
 * Both sheets pad for the navigation bar so the bottom buttons stay clear of system controls.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.video.VideoQuality

/**
 * Очередь сообщений: список, редактирование, порядок, отмена.
 */
@Composable
private fun PendingQueueSheet(
    items: List<PendingItem>,
    onMoveUp: (PendingItem) -> Unit,
    onMoveDown: (PendingItem) -> Unit,
    onCancel: (PendingItem) -> Unit,
    onEdit: (PendingItem, String) -> Unit,
    onSend: (PendingItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds at most one item under edit, so opening the editor on one row closes it on any other;
    // null means every row shows its read-only view.
    var editing by remember { mutableStateOf<PendingItem?>(null) }
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
                .navigationBarsPadding(),
        ) {
            AppText("Очередь сообщений", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 4.dp))
            AppText(
                "Хранится на сервере и видна на всех устройствах. Сообщения ещё не переданы агенту — их можно изменить, переставить или удалить.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(4.dp),
            )
            // The notice is shown above the LazyColumn, which still renders but stays empty when
            // there are no items.
            if (items.isEmpty()) {
                AppText("Очередь пуста", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(16.dp))
            }
            // Capping the height at 520dp makes a long queue scroll inside the sheet instead of
            // pushing the header and padding off screen.
            LazyColumn(modifier = Modifier.heightIn(max = 520.dp)) {
                // Keying by localId keeps each row's remembered state, including draft edit text,
                // attached to the same item when the list is reordered or an item is removed.
                items(items, key = { it.localId }) { q ->
                    val i = items.indexOf(q)
                    Column(Modifier.fillMaxWidth().padding(8.dp)) {
                        // Comparing localId instead of the objects keeps the editor open when the
                        // caller supplies a new instance of the same item.
                        if (editing?.localId == q.localId) {
                            // Текст правки живёт только пока открыт редактор этого элемента.
                            var text by remember { mutableStateOf(q.text) }
                            // minLines = 2 keeps the field at least two lines tall, even for a
                            // short or empty message.
                            OutlinedTextField(
                                value = text,
                                onValueChange = { text = it },
                                modifier = Modifier.fillMaxWidth(),
                                minLines = 2,
                            )
                            Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                                OutlinedButton(onClick = { editing = null }) { AppText("Отмена") }
                                // The edited text goes to onEdit before the editor closes; Cancel
                                // only clears editing, and the draft is then dropped because its
                                // remember lives in this branch.
                                TextButton(onClick = { onEdit(q, text); editing = null }) { AppText("Сохранить") }
                            }
                        } else {
                            // Previews longer than 120 characters are cut and get an ellipsis: a
                            // 150-character message shows its first 120 characters plus "…", while
                            // a 120-character one is shown whole; maxLines then limits the preview
                            // to three lines.
                            AppText(
                                (if (q.text.length > 120) q.text.substring(0, 120) + "…" else q.text),
                                maxLines = 3,
                            )
                            if (q.attachments.isNotEmpty()) {
                                // Each attachment becomes one icon, a camera for kind "image" and
                                // a paperclip for any other kind, separated by spaces; two images
                                // and a PDF give three icons.
                                AppText(
                                    q.attachments.joinToString(" ") { if (it.mimeType?.startsWith("image/") == true) "📷" else "📎" },
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            Row {
                                // The first row cannot move up and the last cannot move down; in a
                                // list of three, index 0 disables ▲ and index 2 disables ▼.
                                IconButton(onClick = { onMoveUp(q) }, enabled = i > 0) { AppText("▲") }
                                IconButton(onClick = { onMoveDown(q) }, enabled = i < items.size - 1) { AppText("▼") }
                                OutlinedButton(onClick = {
                                    onSend(q)
                                }) { AppText("В чат") }
                                TextButton(onClick = { editing = q }) { AppText("Ред.") }
                                TextButton(onClick = { onCancel(q) }) { AppText("✕") }
                            }
                        }
                    }
                    // The divider goes only between rows, so none is drawn after the last item.
                    if (i < items.size - 1) HorizontalDivider()
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttachSheet(
    onPhotos: () -> Unit,
    onFiles: () -> Unit,
    onCamera: (() -> Unit)?,
    onPaste: (() -> Unit)?,
    onDismiss: () -> Unit,
    filesHint: String = "Без сжатия, до ${PeopleFiles.sizeLabel(2000L * 1024 * 1024)}",
    videoQuality: VideoQuality? = null,
    onVideoQuality: (VideoQuality) -> Unit = {},
    onPlay: (() -> Unit)? = null,
) {
    // Лимит — по файлу (2000 МБ).
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp).navigationBarsPadding()) {
            AppText("Прикрепить", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(horizontal = 16.dp))
            AppText("«Камера» и «Вставить» работают как в веб-версии. Всё загружается по очереди.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            Row(horizontalArrangement = Arrangement.SpaceEvenly, modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                AttachOpt("🖼️", "Фото", onPhotos)
                AttachOpt("📁", "Файлы", onFiles)
                // Passing null for onCamera or onPaste hides that option, and SpaceEvenly spreads
                // the remaining ones across the row.
                if (onCamera != null) AttachOpt("📷", "Камера", onCamera)
                if (onPaste != null) AttachOpt("📋", "Вставить", onPaste)
            }
            AppText("Фото: начальное сжатие 1920 px / JPEG 0.85 (ещё меньше под лимит). Каждый файл: ${filesHint}. Лимит 2 ГБ на файл, уходит по очереди.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp))
// Выбор качества видео показывается, только если оно задано.
if (videoQuality != null) {
    Column(Modifier.padding(top = 14.dp, bottom = 4.dp)) {
        AppText("Качество видео прикреплённого файла",
            style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(horizontal = 16.dp))
        AppText("Применяется ТОЛЬКО к последнему выбранному файлу. Другие файлы — как есть.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp))
        // Tabs follow the declaration order of VideoQuality, so reordering the enum reorders the
        // tabs.
        val tabs = com.zenmerex.app.ui.video.VideoQuality.entries.toList()
        // If the quality were not in the list, indexOf would give -1; coercing it to 0 selects the
        // first tab and keeps the index valid for TabRow.
        val idx = tabs.indexOf(videoQuality).coerceAtLeast(0)
        androidx.compose.material3.TabRow(selectedTabIndex = idx,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
            tabs.forEachIndexed { i, q ->
                Tab(selected = i == idx, onClick = { onVideoQuality(q) },
                    text = { AppText(q.label) })
            }
        }
        // This when covers all the qualities and is used as an expression, so it must stay
        // exhaustive: a new VideoQuality entry will not compile until it has a description here.
        AppText(when (videoQuality) {
            com.zenmerex.app.ui.video.VideoQuality.P720 -> "720p · H.264 · ~2.5 Мбит/с · AAC 128 кбит/с (высокое)"
            com.zenmerex.app.ui.video.VideoQuality.P1080 -> "1080p · H.264 · ~5 Мбит/с · AAC 128 кбит/с (очень высокое)"
        }, modifier = Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
        // Кнопка «Воспроизвести» — показывает, что вы отправляете ПЕРЕД загрузкой.
        if (onPlay != null) {
            // imePadding lifts the preview button above the on-screen keyboard when one is open.
            OutlinedButton(onClick = onPlay, modifier = Modifier.fillMaxWidth().padding(16.dp)
                .imePadding()) {
                Text("▶  Что вы отправляете (просмотр)")
            }
        }
    }
}
        }
    }
}

/** One choice of the attach sheet: a big glyph over its name; a tap picks it. */
@Composable
internal fun AttachOpt(glyph: String, label: String, onClick: () -> Unit) {
    Column(
        Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppText(glyph, style = MaterialTheme.typography.headlineMedium)
        AppText(label, style = MaterialTheme.typography.labelMedium)
    }
}

