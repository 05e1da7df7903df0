/*
 * Shows a raw text log or a list of journal entries in an AdaptiveSheet, with copy, share and
 * send-to-assistant actions. LogSheet passes the text through BugReports.redact, and every action
 * uses that redacted body. JournalRow opens JournalSheet, which lists the entries and exports them
 * as markdown built by journalMarkdown. The share actions follow whether rememberTextShare returns
 * a function. The send action appears only when an ancestor provides LocalJournalSend, and both
 * sheets dismiss themselves before calling it.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.reports.BugReports
import com.zenmerex.app.platform.rememberTextShare
import com.zenmerex.app.ui.theme.MonoStyle

// Модальный лист для просмотра текстового лога целиком. Поле набрано
// моноширинным стилем `MonoStyle`.
@Composable
fun LogSheet(
    title: String,
    text: String,
    onDismiss: () -> Unit,
    note: String? = "В журнале могут быть имена файлов и папок.",
) {
    // Текст проходит через редактирование; пустой лог показываем явно, а не
    // пустым полем.
    val body = remember(text) { BugReports.redact(text).ifBlank { "Пока пусто" } }
    val clip = LocalClipboardManager.current
    val share = rememberTextShare()
    // Keyed on text, so passing a new log resets the button label from "Скопировано" back to
    // "Скопировать".
    var copied by remember(text) { mutableStateOf(false) }
    // При открытии стоим на хвосте (свежее), а не на начале журнала.
    val scroll = rememberScrollState()
    // Runs on first composition and again whenever body changes, jumping to scroll.maxValue, the
    // end of the content.
    LaunchedEffect(body) { scroll.scrollTo(scroll.maxValue) }
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppText(title, style = MaterialTheme.typography.titleLarge)
            // `verticalScroll` — длинный журнал скроллится прямо в поле,
            // не въезжая под кнопки.
            AppText(
                body,
                style = MonoStyle,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.fillMaxWidth().heightIn(max = 440.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .verticalScroll(scroll)
                    // Длинные строки скроллятся по горизонтали внутри поля.
                    .horizontalScroll(rememberScrollState()),
            )
            if (note != null) {
                AppText(note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Copies the redacted body, never the raw text argument, so the clipboard matches
                // what is shown.
                TextButton(onClick = {
                    clip.setText(AnnotatedString(body))
                    copied = true
                }) { AppText(if (copied) "Скопировано" else "Скопировать") }
                // With no share function, the button is skipped and only copy, send and close
                // remain.
                if (share != null) TextButton(onClick = { share(title, body) }) { AppText("Поделиться") }
                // «Отправить ассистенту» — только если канал в чат провайден.
                val send = LocalJournalSend.current
                // The sheet closes first, then the body goes out as a fenced block. For example,
                // title "Log" and body "a" give "# Log\n\n```\na\n```\n".
                if (send != null) TextButton(onClick = {
                    onDismiss()
                    send(title, "# $title\n\n```\n$body\n```\n")
                }) { AppText("Отправить ассистенту") }
                TextButton(onClick = onDismiss) { AppText("Готово") }
            }
        }
    }
}

// Обратный канал Журнала в чат; по умолчанию null — кнопка отправки не рисуется.
val LocalJournalSend = staticCompositionLocalOf<((String, String) -> Unit)?> { null }

// Записи журнала как маркдаун-список; пустые детали опускаются.
fun journalMarkdown(title: String, entries: List<JournalEntry>): String =
    buildString {
        // An empty entries list still yields the header, for example "# Log\n\n".
        append("# ").append(title).append("\n\n")
        for (e in entries) {
            // Asterisks in the title are escaped so they cannot close the bold span. For example,
            // "a*b" becomes "- **a\*b**".
            append("- **").append(e.title.replace("*", "\\*")).append("**")
            // A null or blank detail adds nothing. Otherwise its newlines become " · " to keep
            // each entry on one bullet line, so "x\ny" gives " — x · y".
            e.detail?.takeIf { it.isNotBlank() }?.let { d ->
                append(" — ").append(d.replace("\n", " · "))
            }
            append("\n")
        }
    }

// Строка-вход журнала: подпись — заголовок последней записи (или `empty`),
// тап — читаемый лист событий.
@Composable
fun JournalRow(
    entries: List<JournalEntry>,
    title: String = "Журнал",
    sheetTitle: String = title,
    icon: ImageVector = Icons.Outlined.History,
    hue: Hue = Hue.Grey,
    empty: String = "Пока пусто",
) {
    var open by remember { mutableStateOf(false) }
    // The first element is taken as the latest, so callers are expected to pass entries newest
    // first.
    val latest = entries.firstOrNull()
    NavRow(
        title = title,
        subtitle = latest?.title ?: empty,
        icon = icon,
        hue = hue,
        onClick = { if (entries.isNotEmpty()) open = true },
    )
    // The tap handler only sets open when entries exist, so an empty journal never opens an empty
    // sheet.
    if (open) JournalSheet(title = sheetTitle, entries = entries, onDismiss = { open = false })
}

/**
 * Lists each entry as an ItemRow inside a Group, under a button row for exporting or sending the
 * whole list as journalMarkdown output.
 */
@Composable
fun JournalSheet(
    title: String,
    entries: List<JournalEntry>,
    onDismiss: () -> Unit,
) {
    val share = rememberTextShare()
    val send = LocalJournalSend.current
    val clip = LocalClipboardManager.current
    // Фидбек «Скопировано» — как в `LogSheet`.
    var copied by remember { mutableStateOf(false) }
    // Rebuilt only when title or entries change (compared with equals), so recomposition does not
    // rebuild the string. The copied flag above is not keyed, so it stays set for the life of the
    // sheet.
    val markdown = remember(title, entries) { journalMarkdown(title, entries) }
    // Список скроллится внутри, кнопки остаются видны под ним.
    AdaptiveSheet(onDismiss = onDismiss) {
        // The weight with fill = false lets the column shrink to its content. It also caps the
        // column at the sheet's remaining height instead of pushing past it.
        Column(Modifier.weight(1f, fill = false).padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
            AppText(
                title,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
            // The same non-filling weight lets the entry list take only leftover height and
            // scroll, which keeps the button row below it on screen.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                Group {
                    entries.forEach { e -> ItemRow(e.title, e.detail) }
                }
            }
            // Общая выгрузка всего списка: поделиться маркдауном или, без
            // шаринга, скопировать его. «Отправить ассистенту» — только если
            // есть канал в чат.
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Without a share function, export falls back to copying the markdown, and the
                // label switches to "Скопировано" after the first tap.
                if (share == null) {
                    PillButton(
                        if (copied) "Скопировано" else "Экспорт",
                        onClick = {
                            clip.setText(AnnotatedString(markdown))
                            copied = true
                        },
                        kind = ButtonKind.Secondary,
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    // The first argument gets a ".md" suffix, for example "Журнал.md", while
                    // LogSheet passes its bare title.
                    PillButton(
                        "Экспорт",
                        onClick = { share("$title.md", markdown) },
                        kind = ButtonKind.Secondary,
                        modifier = Modifier.weight(1f),
                    )
                }
                if (send != null) {
                    // Both buttons carry weight 1f, so when send is available they split the row
                    // width evenly.
                    PillButton(
                        "Отправить ассистенту",
                        onClick = { onDismiss(); send(title, markdown) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}
