/*
 * Draws two Compose bottom sheets for the chat screen and provides helpers that highlight text.
 * NavigatorSheet reads the state flow of a ChatSearch and starts it with an empty query. It lists
 * the hits, asks for more as the list nears its end, and offers footer rows that call retry or
 * goOn. The highlight functions build AnnotatedStrings that style matched spans, either by finding
 * terms in the text or from ranges given in advance. ExportSheet turns three switches into
 * ChatExport.Options and hands them to the caller with an action tag; the caller performs the
 * export.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatExport
import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.FilledTonalButton
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.TextButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Догрузка начинается, когда последний видимый элемент не дальше этого числа строк от конца списка. */
private const val NEAR_END = 5

/**
 * Поиск по всей истории чата: результаты догружаются порциями при прокрутке.
 */
@Composable
fun NavigatorSheet(
    find: ChatSearch,
    agentName: String,
    onJump: (ChatSearch.Hit) -> Unit,
    onDismiss: () -> Unit,
) {
    // Every state the sheet shows comes from this flow; the sheet only calls methods on find and
    // never changes the state itself.
    val ui by find.state.collectAsState()
    // Runs once per ChatSearch instance, so recomposition does not restart the search; a different
    // find object starts a new empty-query search.
    LaunchedEffect(find) { find.query("") }
    // Both formatters are remembered so each recomposition reuses them; timeFmt labels rows and
    // dateFmt shows how far the scan has reached.
    val timeFmt = remember { SimpleDateFormat("dd.MM.yy HH:mm", Locale.forLanguageTag("ru")) }
    val dateFmt = remember { SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("ru")) }

    // Hits, status and footers are shown only while ui.query is empty; for any other query the
    // list is empty and every footer branch below is skipped.
    val showQuery = ui.query.isEmpty()
    val results = if (showQuery) ui.hits else emptyList()

    val listState = rememberLazyListState()
    // Близко ли последний видимый элемент к концу списка.
    val nearEnd = remember(listState) {
        derivedStateOf {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Example: with 40 items the threshold is 40-1-5=34, so a last visible index of 34 or
            // more counts as near the end. With no items, last is -1 and the threshold is -6, so
            // an empty list always counts as near the end and the effect below calls more().
            last >= info.totalItemsCount - 1 - NEAR_END
        }
    }
    // Догружает следующую порцию, когда список прокручен к концу и поиск сейчас не идёт.
    LaunchedEffect(nearEnd.value, results.size, ui.running) { if (nearEnd.value && !ui.running) find.more() }

    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
        ) {
            AppText("Навигатор", Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge)

            // Строка статуса: пока идёт поиск — докуда он дошёл и индикатор.
            Row(
                Modifier.heightIn(min = 24.dp).padding(top = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    "Ваши сообщения",
                    Modifier.weight(1f).padding(horizontal = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // reachedAt is read as epoch milliseconds; if it is null, only the spinner
                // appears.
                if (ui.running && showQuery) {
                    ui.reachedAt?.let {
                        AppText(
                            "ищу… до ${dateFmt.format(Date(it))}",
                            Modifier.padding(end = 8.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                }
            }

            LazyColumn(
                Modifier.fillMaxWidth().heightIn(max = 520.dp).padding(top = 4.dp),
                state = listState,
            ) {
                // Hit keys must be unique and must not equal the footer keys "error", "on" or
                // "empty", because LazyColumn does not allow duplicate keys.
                items(results.size, key = { results[it].key }) { i ->
                    val hit = results[i]
                    val f = hit.fragment
                    val who = if (f.isAgent) agentName else "вы"
                    // Example: an agent fragment with subject "build" shows as "<agentName>:
                    // build"; with no subject only the speaker is shown, in the dimmer
                    // onSurfaceVariant colour.
                    val subject = if (f.subject.isNotEmpty()) "$who: ${f.subject}" else who

                    NavHit(
                        date = timeFmt.format(Date(f.at)),
                        dateContentDescription = "отправлено ${timeFmt.format(Date(f.at))}",
                        subject = subject,
                        subjectColor = if (f.subject.isNotEmpty()) MaterialTheme.colorScheme.onSurface
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        source = hit.source.styled(),
                        agentTextStyle = f.isAgent,
                        onClick = { onJump(hit) },
                    )
                    RowDivider()
                }

                // Ошибка поиска с кнопкой повтора.
                val err = ui.error.takeIf { showQuery && it != null }
                // Only one footer appears, chosen in this order: error first, then paused, then
                // the empty state. A paused search that also has an error shows only the retry
                // row.
                if (err != null) {
                    item(key = "error") {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AppText(
                                err,
                                Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error,
                            )
                            // Retry is left to ChatSearch; this row disappears once ui.error
                            // becomes null.
                            TextButton({ find.retry() }) { RetryLabel() }
                        }
                    }
                } else if (ui.paused && showQuery) {
                    // Поиск приостановлен: докуда просмотрено и кнопка продолжения.
                    item(key = "on") {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            val to = ui.reachedAt?.let { "до ${dateFmt.format(Date(it))}" }
                            AppText(
                                listOfNotNull("Просмотрено", to).joinToString(" "),
                                Modifier.weight(1f),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // goOn resumes a paused scan. The scan date shown beside the button is
                            // dropped when reachedAt is null, which leaves just "Просмотрено".
                            TextButton({ find.goOn() }) { GoOnLabel() }
                        }
                    }
                } else if (results.isEmpty() && ui.done && showQuery) {
                    // Shown only after the search reports done with no hits, so an empty list is
                    // not mistaken for "nothing found" while the search is still running.
                    item(key = "empty") { EmptyState() }
                }
            }

            Spacer(Modifier.size(12.dp))
        }
    }
}

/** Стиль подсветки совпадения. */
@Composable
fun highlightStyle(): SpanStyle =
    SpanStyle(
        background = MaterialTheme.colorScheme.primaryContainer,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
    )

/** Подсветка вхождений `terms` стилем по умолчанию. */
@Composable
fun highlight(text: String, terms: List<String>): AnnotatedString = highlight(text, terms, highlightStyle())

/** Подсветка по готовым диапазонам; диапазоны вне текста и пустые пропускаются. */
fun highlightMarks(text: String, marks: List<IntRange>, style: SpanStyle): AnnotatedString =
    buildAnnotatedString {
        append(text)
        for (r in marks) {
            // IntRange is inclusive, so a range is skipped when its last index falls past the text
            // or when it is reversed; an empty marks list returns the plain text.
            if (r.first < 0 || r.last >= text.length || r.first > r.last) continue
            // addStyle takes an exclusive end, so last+1 is needed. Example: 2..4 styles
            // characters 2, 3 and 4.
            addStyle(style, r.first, r.last + 1)
        }
    }

/** Подсветка всех вхождений `terms` в тексте, приведённом к нижнему регистру, заданным стилем. */
fun highlight(text: String, terms: List<String>, style: SpanStyle): AnnotatedString =
    buildAnnotatedString {
        // With no terms the text is copied unchanged and the loop is never entered.
        if (terms.isEmpty()) {
            append(text)
            return@buildAnnotatedString
        }
        // Terms are searched in the lowercased text exactly as given, so a term must already be
        // lowercase to match; the styled text is still copied from the original, so its case is
        // kept.
        val lower = text.lowercase()
        var i = 0
        while (i < text.length) {
            // Ближайшее вхождение любого из терминов, начиная с позиции i.
            val hit = terms
                .map { t -> Triple(lower.indexOf(t, i), t.length, t) }
                .filter { it.first >= 0 && it.second > 0 }
                .minByOrNull { it.first }
            // No term occurs after i, so the rest is appended plain and the loop ends. Zero-length
            // terms were filtered out just above, because such a match would never move i forward.
            if (hit == null) {
                append(text.substring(i))
                break
            }
            append(text.substring(i, hit.first))
            withStyle(style) { append(text.substring(hit.first, hit.first + hit.second)) }
            // The scan restarts after the match, so a match that overlaps it is not styled. When
            // two terms start at the same spot, minByOrNull picks the one listed first. Example:
            // "Foo bar foo" with ["foo"] styles "Foo" at 0, leaves " bar " plain, then styles
            // "foo" at 8.
            i = hit.first + hit.second
        }
    }

/**
 * Лист экспорта чата в Markdown с выбором, что включить.
 */
@Composable
fun ExportSheet(busy: Boolean, onExport: (ChatExport.Options, String) -> Unit, onDismiss: () -> Unit, canShare: Boolean = true) {
    var showCommands by remember { mutableStateOf(true) }
    var showDiffs by remember { mutableStateOf(false) }
    var showReasoning by remember { mutableStateOf(false) }
    // The options are rebuilt on every recomposition from the three switches, so an export always
    // uses the values currently shown.
    val opts = ChatExport.Options(
        showCommands,
        showReasoning,
        showDiffs && showCommands,      // диффы — только вместе с действиями
    )
    AdaptiveSheet(onDismiss = onDismiss) { Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
    ) {
        AppText("Экспорт в Markdown", style = MaterialTheme.typography.titleLarge)
        AppText(
            "Вся история чата, включая ранние сообщения; у очень длинного чата — его последние сообщения.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.size(8.dp))

        Group {
            SwitchRow("Действия агента", "Команды и правки", showCommands, onChecked = { showCommands = it })
            RowDivider()
            // This switch is disabled while actions are off, but showDiffs keeps its value; the
            // options above still send false in that case, and the stored choice returns when
            // actions are turned back on.
            SwitchRow("Диффы правок", null, showDiffs, enabled = showCommands, onChecked = { showDiffs = it })
            RowDivider()
            SwitchRow("Рассуждения", null, showReasoning, onChecked = { showReasoning = it })
        }

        Spacer(Modifier.size(12.dp))
        if (busy) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
                AppText("Загружаю историю…", style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The second argument is a plain tag, "share", "save" or "copy", that onExport
                // must recognise. The share button is left out when canShare is false, and all
                // buttons give way to the progress row while busy.
                if (canShare) FilledTonalButton({ onExport(opts, "share") }) { ShareLabel() }
                FilledTonalButton({ onExport(opts, "save") }) { SaveLabel() }
                FilledTonalButton({ onExport(opts, "copy") }) { CopyLabel() }
            }
        }
    } }
}
