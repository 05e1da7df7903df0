/*
 * Lays out a chat's shared media as one lazy list: the caller's header, a controls item with tabs,
 * search and file-format chips, then the current tab's entries, an empty note, optional history
 * results and a bottom spacer. The entries are selected in an effect keyed on the library and on
 * tab, query and effective format. Each result is kept with the key it was built for, so rows
 * built for an older key are never shown. Each tab scrolls through its own list state from
 * state.positions. The panel reports through onTabsAtTop whether the header has scrolled away.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.core.model.SharedMediaTab
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.launch

/**
 * A chat's shared media by tab (media, files, music, voice, links, GIF): [before] on top, then the tabs, the search and
 * the tab's entries from [library]. A tap opens an entry ([canPlay] ones in the viewer, others play through
 * [openCurrent]) while [isCurrent] holds; a long press offers its [actions]; the links tab opens the link.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatSharedMediaPanel(
    library: ChatSharedMedia?,
    state: SharedMediaViewState,
    scanning: Boolean,
    complete: Boolean,
    notice: String?,
    onRound: () -> Unit,
    onOpen: (SharedMediaEntry) -> Unit,
    actions: (SharedMediaEntry) -> List<MessageAction>,
    isCurrent: (SharedMediaEntry) -> Boolean,
    thumb: @Composable (SharedMediaEntry, Modifier) -> Unit,
    canPlay: (SharedMediaEntry) -> Boolean,
    row: @Composable (SharedMediaEntry) -> Unit,
    openCurrent: (SharedMediaEntry) -> Unit,
    before: @Composable () -> Unit,
    onTabsAtTop: (Boolean) -> Unit,
    history: (LazyListScope.(String) -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    val tab = state.tab
    // state.positions needs a list state for every tab; getValue throws for a tab without one.
    // Using the tab's own state lets each tab keep its scroll position.
    val list = state.positions.getValue(tab)
    // This holds the key a selection was built for and the entries it found. It resets to null
    // when a different library object arrives.
    val shown = remember(library) { mutableStateOf<Pair<Any, List<SharedMediaEntry>>?>(null) }
    // The list compares by content, so an unchanged tab, query and format does not restart the
    // effect below.
    val key = listOf(tab, state.query, state.effectiveFormat)
    // A null library leaves shown null, so no rows and no empty note appear.
    LaunchedEffect(library, key) { shown.value = library?.let { ChatSharedMediaSelection(key, it, tab, state.query, state.effectiveFormat)() } }
    // rows is null until the selection for the current key arrives. A tab switch therefore shows
    // nothing rather than the previous tab's entries.
    val rows = shown.value?.takeIf { it.first == key }?.second
    val fill = remember { mutableStateOf(0.dp) }
    val fillFor = remember { mutableStateOf<SharedMediaTab?>(null) }
    val density = LocalDensity.current
    // The effect runs again whenever rows or the tab change. It writes fill, the height of the
    // trailing spacer, and fillFor.
    LaunchedEffect(rows, tab) { ChatSharedMediaPanelEffect(rows, fillFor, list, density, tab, Dp(0f), fill)() }
    // This is true once index 0, the header, has scrolled off, so the controls item is at or above
    // the top. derivedStateOf makes readers react only when the value flips.
    val atTop = remember(list) { derivedStateOf { list.firstVisibleItemIndex >= 1 } }
    // The watcher restarts on each flip of atTop and gets both the callback and the state.
    LaunchedEffect(atTop.value) { ChatSharedMediaTopWatcher(onTabsAtTop, atTop)() }
    val links = LocalUriHandler.current
    // This holds the entry whose action menu is open, one at a time, or null.
    val menuOf = remember { mutableStateOf<SharedMediaEntry?>(null) }
    LazyColumn(Modifier.fillMaxSize().pointerInput(state, ChatSharedMediaPointerHandler(state, scope, before)), list) {
        item("shared-before") { before() }
        item("shared-controls") {
            Column {
                // The selected index is tab.ordinal, so the tabs must be drawn in
                // SharedMediaTab.entries order, as they are here.
                ScrollableTabRow(tab.ordinal, edgePadding = 8.dp) {
                    SharedMediaTab.entries.forEach { kind ->
                        Tab(kind == tab, { scope.launch { ChatSharedMediaShowKind(state, kind, false)() } }, text = { AppText(kind.title) })
                    }
                }
                Row(Modifier.padding(8.dp)) {
                    // The clear button both empties the query and closes the search field.
                    if (state.searching) OutlinedTextField(state.query, { state.query = it }, Modifier.fillMaxWidth(), label = searchLabel,
                        leadingIcon = searchIcon, trailingIcon = { IconButton({ state.query = ""; state.searching = false }, content = clearSearchIcon) }, singleLine = true)
                    else IconButton({ state.searching = true }, Modifier.semantics { contentDescription = "Поиск в истории чата" }, content = searchIcon)
                }
                // Format chips appear only on the Files tab. Tapping the chosen chip again
                // deselects it. The selection effect reads effectiveFormat, not format.
                if (tab == SharedMediaTab.Files) Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
                    library?.formats.orEmpty().forEach { f ->
                        FilterChip(state.format == f, { state.format = if (state.format == f) "" else f }, { AppText(f) }, Modifier.padding(end = 6.dp))
                    }
                }
                // The notice row offers a retry that calls onRound.
                notice?.let { Row(Modifier.padding(horizontal = 16.dp)) { AppText(it, Modifier.weight(1f)); TextButton(onRound) { AppText("Повторить") } } }
            }
        }
        // The progress item is shown while scanning and suppresses the empty note below.
        if (scanning) item("shared-scan", content = lateProgressItem)
        // Entry ids are the lazy keys, so they must be unique within rows.
        items(rows.orEmpty(), key = { it.id }) { entry ->
            val open = {
                when {
                    // A link entry without a url does nothing on tap.
                    tab == SharedMediaTab.Links -> entry.url?.let(links::openUri)
                    // If isCurrent is false, a tap does nothing. Music and Voice always go to
                    // openCurrent. Other tabs go to onOpen only when canPlay is true: an
                    // unplayable file goes to openCurrent, while a playable image goes to onOpen.
                    isCurrent(entry) -> if (tab == SharedMediaTab.Music || tab == SharedMediaTab.Voice || !canPlay(entry)) openCurrent(entry) else onOpen(entry)
                }
                Unit
            }
            // A long press opens this entry's menu, replacing any other open one.
            Box(Modifier.fillMaxWidth().combinedClickable(onLongClick = { menuOf.value = entry }, onClick = open).padding(horizontal = 16.dp, vertical = 6.dp)) {
                when (tab) {
                    SharedMediaTab.Music, SharedMediaTab.Voice -> row(entry)
                    SharedMediaTab.Media, SharedMediaTab.Gif -> Row { thumb(entry, Modifier.size(48.dp)); AppText(entry.name, Modifier.padding(start = 12.dp)) }
                    else -> Column { AppText(entry.name); if (entry.caption.isNotBlank()) AppText(entry.caption, maxLines = 2) }
                }
                // Every row composes a menu, but only the entry in menuOf shows it. Actions are
                // requested through a lambda rather than built for each row up front.
                MessageActionsMenu(menuOf.value == entry, { menuOf.value = null }, { actions(entry) })
            }
        }
        // The empty note needs a loaded, empty result and no scan in progress. complete picks
        // between the two wordings.
        if (rows != null && rows.isEmpty() && !scanning) item("shared-empty") {
            AppText(if (complete) "Здесь пока пусто" else "Пока ничего не найдено", Modifier.padding(16.dp))
        }
        // History results are added only while searching, and they get the current query.
        if (state.searching && history != null) history(state.query)
        // The trailing spacer has the computed fill height.
        item("shared-fill") { Spacer(Modifier.height(fill.value)) }
    }
}
