/*
 * The emoji picker builds its grid from emojiCells over the catalogue, the state's recents and
 * remembered tones, and the typed query. A tab row scrolls the grid to a group's title cell. Every
 * pick goes through pick, which records the emoji in the state before handing it to onPick. A long
 * press on an emoji with skin tones opens a menu, and the tone chosen there is stored as well.
 * While the catalogue is null, the grid and the group tabs are empty.
 */
package com.zenmerex.app.ui.emoji

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.EmojiFoodBeverage
import androidx.compose.material.icons.outlined.EmojiNature
import androidx.compose.material.icons.outlined.EmojiObjects
import androidx.compose.material.icons.outlined.EmojiPeople
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.SportsSoccer
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.emoji.EmojiCatalog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.quietStyle
import kotlinx.coroutines.launch

/** An emoji panel's state, mirrored to [prefs] when given; [reactions] keeps its own recents. */
@Composable
fun rememberEmojiKeyboardState(prefs: AppPrefs?, reactions: Boolean = false): EmojiKeyboardState =
    remember(prefs, reactions) { EmojiKeyboardState(prefs, open = false, reactions = reactions) }

/** The group tabs' icons by the catalogue's group ids. */
private fun groupIcon(id: String): ImageVector = when (id) {
    "people" -> Icons.Outlined.EmojiPeople
    "nature" -> Icons.Outlined.EmojiNature
    "food" -> Icons.Outlined.EmojiFoodBeverage
    "travel" -> Icons.Outlined.DirectionsCar
    "activities" -> Icons.Outlined.SportsSoccer
    "objects" -> Icons.Outlined.EmojiObjects
    "symbols" -> Icons.Outlined.Tag
    "flags" -> Icons.Outlined.Flag
    else -> Icons.Outlined.EmojiEmotions
}

/**
 * Serves both as the recents cells' group id and as the recents tab's id, so that tab scrolls to
 * the recents title.
 */
private const val RECENT = "recent"

/**
 * The cells the grid shows: the [query]'s hits when one is typed, else the recents and then
 * every group under its title. Each emoji shows the skin tone last picked for it.
 */
internal fun emojiCells(catalog: EmojiCatalog, recent: List<String>, tones: Map<String, String>, query: String): List<Cell> {
    // Catalogue emoji show the tone last stored for their base text, or the base itself when none
    // is stored.
    fun item(group: String, e: EmojiCatalog.Emoji) = Cell.Item(group, tones[e.text] ?: e.text, e)
    // A typed query replaces recents and groups with the catalogue's hits, all in group "search"
    // and with no title cells.
    if (query.isNotBlank()) return catalog.search(query, recent = recent).map { item("search", it) }
    // Recents keep their stored text with no tone lookup, take their base from catalog.find, and
    // add a title only when there is at least one.
    val head = if (recent.isEmpty()) emptyList() else
        listOf(Cell.Title(RECENT, "Недавние")) + recent.map { Cell.Item(RECENT, it, catalog.find(it)) }
    // Each group gives its title and then its items, so a title's index is the first row of that
    // group.
    return head + catalog.groups.flatMap { g -> listOf(Cell.Title(g.id, g.title)) + g.items.map { item(g.id, it) } }
}

/**
 * The emoji picker: a search field, group tabs and the grid of [cell]-sized emoji. A tap picks
 * the emoji (in its remembered tone), a long press on one with skin tones offers them; every pick
 * goes to the recents and to [onPick]. [onBackspace], when given, adds a delete key.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EmojiPanel(
    state: EmojiKeyboardState,
    onPick: (String) -> Unit,
    onBackspace: (() -> Unit)?,
    modifier: Modifier = Modifier,
    cell: Dp = 44.dp,
    background: Color = MaterialTheme.colorScheme.surface,
) {
    val catalog = rememberEmojiCatalog()
    var query by remember { mutableStateOf("") }
    val grid = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // Keyed on recents and tones as well as the query, so a pick or a tone choice rebuilds the
    // cells.
    val cells = remember(catalog, state.recent, state.tones, query) {
        catalog?.let { emojiCells(it, state.recent, state.tones, query) } ?: emptyList()
    }
    // Keyed on whether recents are empty, not on the list itself, so the recents tab comes and
    // goes only with the first pick or an emptied list.
    val tabs = remember(catalog, state.recent.isEmpty()) {
        (if (state.recent.isEmpty()) emptyList() else listOf(Tab(RECENT, Icons.Outlined.Schedule, "Недавние"))) +
            (catalog?.groups ?: emptyList()).map { Tab(it.id, groupIcon(it.id), it.title) }
    }
    // The long-pressed cell whose tone menu is open; it is compared by identity, so only that
    // cell's menu expands.
    var toning by remember { mutableStateOf<Cell.Item?>(null) }
    // The emoji is recorded as used before the caller sees it.
    fun pick(emoji: String) {
        state.used(emoji)
        onPick(emoji)
    }
    Column(modifier.background(background)) {
        // The state's searching flag follows whether the query is non-empty, and the tabs are
        // hidden for as long as it is.
        AppTextField(
            query, { query = it; state.searching = it.isNotEmpty() },
            Modifier.fillMaxWidth().padding(8.dp), singleLine = true,
            placeholder = { AppText("Поиск эмодзи") },
        )
        if (query.isEmpty()) Row(Modifier.fillMaxWidth()) {
            // Each tab scrolls to the first title with its id. coerceAtLeast(0) turns a missing
            // title (-1) into the top of the grid.
            tabs.forEach { tab ->
                IconButton(
                    { scope.launch { emojiPanelScrollToItem(grid, cells.indexOfFirst { it is Cell.Title && it.group == tab.id }.coerceAtLeast(0)) } },
                    Modifier.weight(1f).semantics { contentDescription = tab.label },
                ) { Icon(tab.icon, null) }
            }
        }
        // Adaptive columns fit as many cells of at least the cell width as will fit; 360 dp at 44
        // dp gives 8 columns.
        LazyVerticalGrid(GridCells.Adaptive(cell), Modifier.weight(1f).testTag("emoji-grid"), grid) {
            // Titles span the whole line, so each group starts on a new row.
            items(cells, span = { if (it is Cell.Title) GridItemSpan(maxLineSpan) else GridItemSpan(1) }) { c ->
                when (c) {
                    is Cell.Title -> AppText(c.text, Modifier.padding(horizontal = 8.dp, vertical = 6.dp), style = quietStyle())
                    is Cell.Item -> Box(
                        Modifier.size(cell).combinedClickable(
                            onClickLabel = c.base?.name,
                            onLongClick = { if (!c.base?.tones.isNullOrEmpty()) toning = c },
                            onClick = { pick(c.emoji) },
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The emoji is drawn in the emoji family at the theme's headlineSmall
                        // size.
                        AppText(c.emoji, style = TextStyle(fontFamily = EmojiFamily, fontSize = MaterialTheme.typography.headlineSmall.fontSize))
                        // Every item box holds a menu, but only the long-pressed one expands, and
                        // dismissing it clears toning.
                        DropdownMenu(toning === c, { toning = null }) {
                            // The menu offers the base and then its tones. Choosing one stores it
                            // as the tone for the base text, which emojiCells then shows, and
                            // picks it. The !! holds because toning is only set for cells whose
                            // base has tones.
                            Row {
                                (listOf(c.base!!.text) + c.base.tones).forEach { variant ->
                                    Box(
                                        Modifier.size(cell).combinedClickable(onClick = {
                                            toning = null
                                            state.toned(c.base.text, variant)
                                            pick(variant)
                                        }),
                                        contentAlignment = Alignment.Center,
                                    ) { AppText(variant, style = TextStyle(fontFamily = EmojiFamily)) }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The delete key appears only when onBackspace is given, in a row of its own aligned to
        // the end.
        if (onBackspace != null) Row(Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.End) {
            IconButton(onBackspace) { Icon(Icons.AutoMirrored.Outlined.Backspace, "Стереть") }
        }
    }
}
