/*
 * Renders the store tab's content for one machine from the state held in StoreState. A
 * LaunchedEffect asks that state to load whenever the machine, store.asked or store.category
 * changes. The catalog read from store.store then picks one body: a loader, a syncing card, an
 * empty message, the Front view, or a heading with a results list. The search field, category
 * chips and error notice sit above that body, and a sync-date footer sits below it.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.fadingEdges

@Composable
fun StoreTab(machine: MachineInfo?, store: StoreState, onCard: (String) -> Unit) {
    // The effect restarts on any change of these three keys. It passes a delay of 0 ms while asked
    // is null and 350 ms otherwise.
    LaunchedEffect(machine?.id, store.asked, store.category) {
        if (machine != null) store.load(machine.id, delayMs = if (store.asked == null) 0L else 350L)
    }
    // Returning early here drops the search field and everything below it. With no machine but a
    // preview present, the tab still renders, and the host shown in later text falls back to an
    // empty string.
    if (machine == null && store.preview == null) {
        EmptyState(Icons.Outlined.CloudOff, "Нет компьютера в сети",
            "Магазин хранит каждый ваш компьютер — включите один, и он покажет серверы.",
            Modifier.padding(top = 16.dp)); return
    }
    // The catalog is read once per composition, and every branch below uses this snapshot.
    val s = store.store
    // The clear button exists only while the query is non-empty, and tapping it resets the query
    // to an empty string.
    AppTextField(store.query, { store.query = it }, Modifier.fillMaxWidth().padding(top = 12.dp),
        placeholder = { AppText("Найти MCP-сервер") }, leading = { SearchGlyph() },
        trailing = if (store.query.isNotEmpty()) { { IconClear { store.query = "" } } } else null,
        singleLine = true)

    // The chip row is hidden both when there is no catalog and when its category list is empty.
    s?.categories.orEmpty().takeIf { it.isNotEmpty() }?.let { categories ->
        // Category filter chips in a sideways-scrolling row.
        val chips = rememberScrollState()
        Row(Modifier.fillMaxWidth().fadingEdges(chips).horizontalScroll(chips).padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // The "all" chip counts as selected exactly when no category filter is set.
            AppChip(store.category == null, { store.category = null },
                labels = { AppText("Все", Modifier.padding(horizontal = 4.dp)) })
            // A chip acts as a toggle: tapping the active category clears the filter, while
            // tapping any other category switches the filter to it.
            categories.forEach { c ->
                AppChip(store.category == c.id,
                    { store.category = if (store.category == c.id) null else c.id },
                    labels = { AppText(c.title) },
                    icon = { Icon(categoryIcon(c.id), null, Modifier.size(18.dp)) })
            }
        }
    }
    // A failed load, with a button that asks again.
    store.error?.let {
        // Retry does nothing when no machine is present, and it calls load without a delay
        // argument.
        Notice(it, true, "Повторить", modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            onAction = { if (machine != null) store.load(machine.id) })
    }
    when {
        // While the catalog is null and not loading, this area stays blank.
        s == null -> if (store.loading) Waiting("Открываю магазин на ${machine?.host.orEmpty()}…")
        // This branch must come before the plain total == 0 check, so that an empty catalog still
        // syncing shows progress instead of a failure.
        s.total == 0 && s.syncing -> CardSurface(Modifier.fillMaxWidth().padding(top = 12.dp)) {   // the catalog is still syncing
            Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)) {
                ContainedLoader()
                Column(verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    AppText("Готовлю магазин", textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
                    AppText("${machine?.host?.takeIf { it.isNotEmpty() } ?: "Компьютер"} собирает каталог MCP Registry — об этом узнали сразу, а список серверов начнёт появляться раньше, чем скачается весь.",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                AppText("Это занимает пару минут — экран обновится сам", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            }
        }
        // The catalog's error, if set, chooses the failure text over the "not yet downloaded"
        // text.
        s.total == 0 -> EmptyState(Icons.Outlined.CloudOff, "Каталог не загрузился",
            s.error?.let { "Компьютер не смог скачать каталог MCP Registry: $it" } ?: "Компьютер ещё не скачал каталог MCP Registry.",
            Modifier.padding(top = 12.dp))
        // The Front view appears only with no asked value and no category; setting either one
        // switches to the results list.
        store.asked == null && store.category == null -> Front(s, store, onCard)
        else -> {
            // The list appends store.more to the first batch of items. The heading prefers
            // s.matched; if matched is null and there are 20 items plus 5 more, it shows 25.
            val all = s.items + store.more
            GroupHeading(
                if (all.isEmpty()) "Ничего не нашлось"
                else "Найдено ${grouped(s.matched ?: all.size)}",
                Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp))
            if (all.isNotEmpty()) CardSurface(Modifier.fillMaxWidth()) { ServerSection(all, s, store, machine, onCard) }
        }
    }
    // The value is copied to a local so the null check smart-casts it for isoDay.
    val syncedAt = s?.syncedAt
    if (s != null && syncedAt != null) {
        // The "updating" suffix is added only for a non-empty catalog, because the empty syncing
        // state already has its own card.
        AppText("MCP Registry · каталог на ${machine?.host.orEmpty()} обновлён ${isoDay(syncedAt)}" +
                if (s.syncing && s.total > 0) " · обновляется" else "",
            Modifier.fillMaxWidth().padding(top = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
    }
}
