/*
 * Builds the chat search interface: a bar that steps through matches, a lazy list of results, and
 * a footer that drives loading of older messages. The bar and the list both read the ChatSearch
 * engine's state flow. Each shows hits only when `state.query` equals the trimmed input, so
 * results from an earlier query are never shown as current. User actions go back through
 * `ui.show`, `onShow`, `engine.more`, `retry` and `goOn`. While the engine sits idle on the
 * current query, the footer keeps asking it for the next batch on its own.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.core.search.SearchWords
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.people.FoundMessageRow
import com.zenmerex.app.ui.people.FoundMessagesFoot
import com.zenmerex.app.ui.people.SearchPill

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Слова текущего поискового запроса (CompositionLocal); по умолчанию null.
 */
val LocalFoundWords: ProvidableCompositionLocal<List<SearchWords.Term>?> = compositionLocalOf { null }

/**
 * Результаты поиска по переписке для ленивого списка: шапка, строки
 * найденного и подвал с догрузкой. Запросы короче двух символов не
 * показываются. [onOpen] вызывается при нажатии на строку.
 */
fun LazyListScope.chatSearchResults(
    state: ChatSearch.State,
    query: String,
    engine: ChatSearch,
    look: (ChatSearch.Hit) -> FoundLook,
    onOpen: (ChatSearch.Hit) -> Unit,
    keyPrefix: String = "found",
) {
    // The query is trimmed, and anything shorter than two characters adds no items at all, not
    // even the footer. For example, " a " becomes "a" and returns here.
    val text = query.trim()
    if (text.length < 2) return
    // If the state still belongs to an older query, for example "ca" while the user has typed
    // "cat", the hits are dropped and the list shows only the footer.
    val hits = if (state.query == text) state.hits else emptyList()
    if (hits.isNotEmpty()) {
        // The header appears only when there is at least one hit to sit above.
        item(key = "$keyPrefix-header") {
            AppText(
                "Найденные сообщения",
                Modifier.fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
    // Keys carry `keyPrefix` so this block can share a LazyColumn with other items. `hit.key` must
    // be unique within `hits`, or Compose rejects the duplicate key.
    items(
        hits.size,
        key = { "$keyPrefix-${hits[it].key}" },
        contentType = { null },
    ) { i ->
        val hit = hits[i]
        // `look` runs for each row on each composition of that row.
        val f = look(hit)
        // Текущее время читается один раз на строку.
        val clock = remember { System.currentTimeMillis() }
        FoundMessageRow(
            photo = f.photo,
            title = f.title,
            at = hit.at,
            today = clock,
            author = f.author,
            snippet = hit.snippet,
            onClick = { onOpen(hit) },
        )
    }
    // The footer is always added, even with no hits, so it can show progress, an error or the
    // empty result.
    item(key = "$keyPrefix-foot") {
        ChatSearchFoot(state, text, engine, hits.isEmpty())
    }
}

/**
 * Подвал списка результатов: ход догрузки старых сообщений, ошибка с
 * повтором, итог и продолжение после паузы.
 */
@Composable
private fun ChatSearchFoot(
    state: ChatSearch.State,
    q: String,
    engine: ChatSearch,
    empty: Boolean,
) {
    // Every footer signal below depends on `same`, so a state left over from an older query shows
    // only the generic progress text.
    val same = state.query == q
    // Поиск по этому запросу стоит без дела — просим следующую порцию.
    val auto = same && !state.running && !state.done && !state.paused && state.error == null
    // The effect is keyed on the hit count, so each newly arrived batch triggers one more `more()`
    // call. If `auto` turns false and later true again, the effect leaves and re-enters
    // composition and fires again.
    if (auto) {
        LaunchedEffect(state.hits.size) { engine.more() }
    }
    // The formatter is created once per footer instance and formats dates as day, full month name
    // and year, with Russian month names.
    val reached = remember { SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("ru")) }
    // This is empty when `reachedAt` is null, so the progress and paused texts simply omit the
    // date.
    val reach = state.reachedAt?.let { " · до " + reached.format(Date(it)) }.orEmpty()
    FoundMessagesFoot(
        working = when {
            // Progress is hidden only when the state matches the query and is not running. For a
            // different query, the reach date is left out because it belongs to the old search.
            same && !state.running -> null
            else -> "Ищу в старых сообщениях…" + (if (same) reach else "")
        },
        failed = "Не все старые сообщения прочитались".takeIf { same && state.error != null },
        onRetry = engine::retry,
        empty = same && empty && state.done,
        paused = "Просмотрено$reach".takeIf { same && state.paused },
        onGoOn = engine::goOn,
    )
}

/**
 * Панель поиска по чату: поле ввода, счётчик «N из M», переходы между
 * совпадениями и кнопка списка. Сама не ищет: идёт по снимку
 * [ChatSearchUi.engine].
 */
@Composable
fun ChatSearchBar(
    ui: ChatSearchUi,
    onShow: (ChatSearch.Hit) -> Unit,
    onClose: () -> Unit,
) {
    // The flow is collected here, so every state change recomposes the bar.
    val state by ui.engine.state.collectAsState()
    val focus = remember { FocusRequester() }
    // The effect reruns only when `open` changes. `runCatching` absorbs a failed `requestFocus`,
    // for example when the field is not yet attached.
    LaunchedEffect(ui.open) {
        // Фокус в поле — только пока не показано найденное.
        if (ui.open && ui.current == null) runCatching { focus.requestFocus() }
    }
    // While the bar is in composition, Back closes the search instead of leaving the screen.
    BackHandler { onClose() }
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 6.dp)
            .testTag("chat-search-bar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClose) {
            Icon(Icons.Filled.Close, "Закрыть поиск по переписке")
        }
        SearchPill(
            text = ui.text,
            onTextChange = ui::type,
            hint = "Поиск в чате",
            modifier = Modifier.weight(1f).focusRequester(focus),
        )
        // This uses the same query match as the result list, so the counter and arrows only ever
        // step through hits of the current text.
        val shown = if (state.query == ui.text.trim()) state.hits else emptyList()
        // This is -1 when nothing is selected or the selected hit is not among `shown`, for
        // example after the text changed.
        val at = ui.current?.let { hit -> shown.indexOfFirst { it.key == hit.key } } ?: -1
        if (ui.current != null) {
            // M — число уже подгруженных совпадений; «+» — можно загрузить ещё.
            var counter = ""
            // For example, `at = 2` with 10 loaded hits and the engine not done gives "3 из 10+".
            // When `at` is -1, the counter stays blank but keeps its minimum width.
            if (at >= 0) {
                val more = if (state.done) "" else "+"
                counter = "${at + 1} из ${shown.size}$more"
            }
            AppText(
                counter,
                Modifier.padding(horizontal = 6.dp).widthIn(min = 40.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
            // On the last loaded hit, `next` is null and the button asks the engine for more
            // instead of moving. It stays enabled until the engine is done.
            val next = shown.getOrNull(at + 1)
            IconButton(
                {
                    if (next != null) { ui.show(next); onShow(next) }
                    else ui.engine.more()
                },
                enabled = at >= 0 && (next != null || !state.done),
            ) {
                Icon(Icons.Outlined.KeyboardArrowDown, "Следующее совпадение")
            }
            // This is null on the first hit, and also when `at` is -1, since index -2 does not
            // exist, so the button is disabled in both cases.
            val prev = shown.getOrNull(at - 1)
            IconButton(
                { if (prev != null) { ui.show(prev); onShow(prev) } },
                enabled = prev != null,
            ) {
                Icon(Icons.Outlined.KeyboardArrowUp, "Предыдущее совпадение")
            }
            // Показать или скрыть список совпадений.
            IconButton({ ui.listShown = !ui.listShown }) {
                Icon(
                    Icons.AutoMirrored.Outlined.List,
                    if (ui.listShown) "Скрыть список совпадений" else "Список совпадений",
                )
            }
        }
    }
}

/**
 * Список результатов к панели поиска. Рисуется, только пока поиск открыт,
 * список включён и в поле не меньше двух символов.
 */
@Composable
fun ChatSearchList(
    ui: ChatSearchUi,
    look: (ChatSearch.Hit) -> FoundLook,
    onShow: (ChatSearch.Hit) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The early return comes before the flow is collected, so a hidden list does not subscribe to
    // the engine state.
    if (!ui.open || !ui.listShown || ui.text.trim().length < 2) return
    val state by ui.engine.state.collectAsState()
    val list = rememberLazyListState()
    Box(
        modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("chat-search-list"),
    ) {
        LazyColumn(Modifier.fillMaxSize(), state = list) {
            // Tapping a row both selects the hit in the bar's state and reports it to the caller,
            // matching what the arrow buttons do.
            chatSearchResults(
                state, ui.text, ui.engine, look,
                onOpen = { ui.show(it); onShow(it) },
            )
        }
    }
}
