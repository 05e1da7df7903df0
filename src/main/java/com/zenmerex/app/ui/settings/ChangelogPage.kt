/*
 * Shows the app's version history as a searchable list of cards that grows as the user scrolls.
 * ChangelogPage gathers the data: the bundled changelog parsed off the main thread and possibly
 * replaced by a remote one, the latest version on the update channel, and whether an app update is
 * already running. It passes these to ChangelogContent, which filters by the query and widens a
 * shown count near the end of the list. VersionCard renders each entry, marks the installed
 * version and offers an update button only when allowed.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.update.Changelog
import com.zenmerex.app.core.update.UpdateCenter
import com.zenmerex.app.core.update.UpdateChannel
import com.zenmerex.app.core.update.UpdateNotices
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.platform.rememberBundledChangelog
import com.zenmerex.app.ui.chat.ChatMarkdown
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.barsPadding
import com.zenmerex.app.ui.common.cardColor
import com.mikepenz.markdown.m3.markdownColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** История версий приложения: встроенный журнал, дополняемый свежим с канала обновлений. */
@Composable
fun ChangelogPage(modifier: Modifier = Modifier) {
    val bundled = rememberBundledChangelog()
    // Сначала бандл, затем журнал из сети; при ошибке остаётся бандл. Берём более полный список.
    val all by produceState(initialValue = emptyList<Changelog.Version>(), bundled) {
        // Parsing runs on Dispatchers.Default, and the bundled result is published before the
        // network call, so the list is not empty while the fetch runs; the producer restarts when
        // bundled changes.
        value = withContext(Dispatchers.Default) { Changelog.parse(bundled) }
        // Any exception from fetch becomes an empty list here, so a failed fetch never replaces
        // the bundled list.
        val remote = runCatching { Changelog.fetch() }.getOrNull().orEmpty()
        // Ties go to the remote list: bundled 40 and remote 42 or 40 switch to remote, while a
        // failed fetch (0) keeps the bundled 40.
        if (remote.size >= value.size) value = remote
    }
    // Последняя опубликованная на канале версия.
    val latest by produceState<String?>(null) {
        // Stays null while loading, on failure or when appAndroid is null, and a null latest keeps
        // canUpdate false.
        value = runCatching { UpdateChannel.fetch().appAndroid }.getOrNull()?.version
    }
    val checker by UpdateCenter.checker.collectAsState()
    val installed = PlatformInfo.versionName
    // Кнопка обновления скрыта, пока обновление приложения уже идёт.
    val notices by UpdateNotices.items.collectAsState()
    // Only the first notice with app set is consulted; if there is none, going is false.
    val going = notices.firstOrNull { it.app }?.going == true
    // All three must hold: a checker exists, no app update is running, and the channel's version
    // is newer than the installed one.
    val canUpdate = checker != null && !going &&
        latest?.let { Changelog.isNewer(it, installed) } == true
    // The lambda reads checker at click time and does nothing if it has become null.
    ChangelogContent(all, installed, canUpdate, { checker?.invoke() }, modifier)
}

/** Список версий с поиском и постраничной подгрузкой. */
@Composable
fun ChangelogContent(
    all: List<Changelog.Version>,
    installed: String,
    canUpdate: Boolean,
    onUpdate: () -> Unit,
    modifier: Modifier = Modifier,
    initialShown: Int = 10,
    initialQuery: String = "",
) {
    // The query survives recreation through rememberSaveable, but shown does not.
    var query by rememberSaveable { mutableStateOf(initialQuery) }
    // Keyed on query, so every new search starts again from initialShown cards.
    var shown by remember(query) { mutableIntStateOf(initialShown) }
    // Search reruns only when the query or the version list changes.
    val results = remember(query, all) { Changelog.search(all, query) }
    val state = rememberLazyListState()
    // Подгружаем ещё версии, когда доскроллили почти до конца списка.
    val nearEnd by remember { derivedStateOf { state.layoutInfo.visibleItemsInfo.lastOrNull()?.index.let { (it ?: 0) >= state.layoutInfo.totalItemsCount - 3 } } }
    // nearEnd counts every list item, including the search field. With the field and 10 cards (11
    // items), it turns true once index 8 is the last visible item, and Changelog.more raises
    // shown. Because shown and results.size are keys, the effect runs again, so a list that still
    // ends on screen keeps loading.
    LaunchedEffect(nearEnd, shown, results.size) { if (nearEnd && shown < results.size) shown = Changelog.more(shown, results.size) }
    // take clamps to the list size, so shown may exceed results without error.
    val visible = results.take(shown)
    LazyColumn(
        modifier = modifier.fillMaxSize(), state = state,
        contentPadding = barsPadding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Поиск над списком версий.
        item(key = "search") {
            AppTextField(
                query, { query = it }, modifier = Modifier.fillMaxWidth(),
                placeholder = { AppText("Поиск по версиям") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                singleLine = true,
            )
        }
        // Version strings are the item keys, so each must be unique within results.
        items(visible, key = { it.version }) { v ->
            VersionCard(v, installed, canUpdate, onUpdate)
        }
        // An empty full list is taken as still loading, even if both parse and fetch yielded
        // nothing.
        if (results.isEmpty()) item(key = "none") {
            AppText(
                if (all.isEmpty()) "История загружается…" else "Ничего не найдено",
                modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Card for one version: version and date, an "installed" badge on an exact match, an update button
 * on newer versions when updates are allowed, then the notes as Markdown.
 */
@Composable
private fun VersionCard(version: Changelog.Version, installed: String, canUpdate: Boolean, onUpdate: () -> Unit) {
    // Plain string equality, so differently formatted but equal versions are not marked.
    val isInstalled = version.version == installed
    val isNewer = Changelog.isNewer(version.version, installed)
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = cardColor()) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Высота строки не меньше 44dp.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // weight(1f) gives the text all free width, pushing the badge and button to the
                // right edge.
                Column(modifier = Modifier.weight(1f)) {
                    AppText(version.version, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    AppText(version.date, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (isInstalled) Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primaryContainer) {
                    AppText(
                        "Установлена",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Every card newer than the installed version shows a button, and all of them
                // invoke the same onUpdate.
                if (isNewer && canUpdate) Button(onUpdate, modifier = Modifier.heightIn(min = 44.dp)) {
                    AppText("Обновить")
                }
            }
            // Тело версии — Markdown, отрисованный тем же компонентом, что и чат.
            Box(modifier = Modifier.fillMaxWidth()) {
                // Cached per notes string so recomposition does not unwrap the text again.
                val md = remember(version.notes) { Changelog.unwrap(version.notes) }
                ChatMarkdown(md, colors = markdownColor(), modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
