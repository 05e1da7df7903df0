/*
 * Builds a film's page from a found film and, for a stored film, its saved item. Every edit from
 * the menu, the rating pills and the note's save button goes through movieCardPageKeep as a
 * copy-changing lambda. The page never changes existing itself; it shows new values only once the
 * caller passes a fresh item. Status buttons report through onStatus, then onSeen.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StarHalf
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieStatus
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.PillButton

/**
 * A film's page: poster, name and line, what Wikipedia and Kinopoisk say of it (each only when its
 * host answers), the status buttons, and for a stored film its rating and note. [onStatus] answers
 * with a status and [onSeen] then leaves the page; the menu edits the data, resets the mark or
 * takes the rating off.
 */
@Composable
internal fun MovieCardPage(
    client: HappierClient,
    catalog: LoadedCatalog?,
    found: FoundMovie,
    existing: MovieItem?,
    onBack: () -> Unit,
    onEdit: (MovieItem) -> Unit,
    onSeen: () -> Unit,
    onStatus: (MovieStatus) -> Unit,
) {
    // Either part of facts may be null; the poster, the Kinopoisk line and the extract then show
    // without it or are left out.
    val facts = rememberFilmFacts(found, client)
    // The open flag is remembered but not saved, so the menu comes back closed after the activity
    // is recreated.
    var menu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        PageBar(found.title, onBack, Modifier, true) {
            // The menu is offered only for a stored film, since each of its actions needs the
            // saved item.
            if (existing != null) Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Outlined.MoreVert, "Действия с фильмом") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = { AppText("Изменить данные") }, leadingIcon = { Icon(Icons.Outlined.Edit, null) },
                        onClick = { menu = false; onEdit(existing) },
                    )
                    // Resetting is offered only while the film carries a mark; it saves the item
                    // with unmarked set to true.
                    if (!existing.unmarked) DropdownMenuItem(
                        text = { AppText("Сбросить отметку") }, leadingIcon = { Icon(Icons.Outlined.RestartAlt, null) },
                        onClick = { menu = false; movieCardPageKeep(existing, client) { copy(unmarked = true) } },
                    )
                    // Removing the rating is offered only when one is set.
                    if (existing.rating != null) DropdownMenuItem(
                        text = { AppText("Убрать оценку") }, leadingIcon = { Icon(Icons.AutoMirrored.Outlined.StarHalf, null) },
                        onClick = { menu = false; movieCardPageKeep(existing, client) { copy(rating = null) } },
                    )
                }
            }
        }
        // weight(1f) gives the scrolling body whatever height the bar leaves, so the bar stays put
        // while the body scrolls.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).readable().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                Poster(facts.facts, found.title, Modifier.size(120.dp, 180.dp), RoundedCornerShape(12.dp), 40.dp)
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    AppText(found.title, style = MaterialTheme.typography.titleLarge)
                    // The original title appears only when it is known and differs from the shown
                    // title, so a film whose names match shows one line.
                    found.original?.takeIf { it != found.title }?.let { AppText(it, style = MaterialTheme.typography.bodyMedium) }
                    AppText(found.line(), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    facts.kinopoisk?.let { AppText("Кинопоиск ${it.line}", style = MaterialTheme.typography.labelLarge) }
                }
            }
            facts.facts?.extract?.let { AppText(it, style = MaterialTheme.typography.bodyMedium) }
            // An unstored film passes a null mark. onStatus runs before onSeen, so the status is
            // reported before the page is left.
            StatusButtons(existing?.marked, { onStatus(it); onSeen() })
            if (existing != null) {
                // Rating pills appear only for Watched or Rewatch; picking one saves the item with
                // that rating.
                if (existing.state == MovieStatus.Watched || existing.state == MovieStatus.Rewatch) {
                    MarkPills(existing.rating, { mark -> movieCardPageKeep(existing, client) { copy(rating = mark) } })
                }
                // The draft is keyed by the item's id, so another film starts from its own note,
                // and it survives recreation; a null note starts as an empty draft.
                var note by rememberSaveable(existing.id) { mutableStateOf(existing.note.orEmpty()) }
                AppTextField(note, { note = it }, label = { AppText("Пара слов для себя") }, minLines = 2)
                // Save appears only when the draft differs from the stored note, with null read as
                // empty, so a null note and an empty draft hide it.
                if (note != existing.note.orEmpty()) {
                    // A blank draft is saved as null, so entering only spaces clears the note.
                    PillButton("Сохранить", { movieCardPageKeep(existing, client) { copy(note = note.ifBlank { null }) } })
                }
            }
        }
    }
}

/** Keeps [item] as [changed] makes it, in the background (the store answers later). */
internal fun movieCardPageKeep(item: MovieItem, client: HappierClient, changed: MovieItem.() -> MovieItem) {
    // changed runs with item as its receiver, so each caller names only the fields to alter and
    // copy keeps the rest.
    client.movies.saveSoon(item.changed())
}
