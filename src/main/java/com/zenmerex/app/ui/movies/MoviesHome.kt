/*
 * Builds the movies home screen as a scrollable page capped at 980 dp wide. The page holds a pick
 * hero card, one tile per shelf, an add action and hints. MoviesHome groups the full movie list
 * into shelves once per change of all. It passes each group's first items to rememberCovers, and
 * PickHero and ShelfTile draw the resulting covers as poster fans through PosterFan. The measured
 * content width picks between a row of four tiles and a 2×2 grid. Navigation leaves only through
 * the callbacks, and the only local state is the remembered groupings and the scroll position
 * shared with the scrollbar.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf as MS
import com.zenmerex.app.core.movies.MovieSort
import com.zenmerex.app.core.movies.WikiFacts
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.PillRow
import com.zenmerex.app.ui.common.WindowWidth
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.LocalBarInsets
import com.zenmerex.app.ui.common.tileGlyph

/**
 * Fixed shelf order used for grouping, for the tile order and for the narrow grid, where
 * chunked(2) pairs Want with Watched and Rewatch with Unsure.
 */
val LISTS = listOf(MS.Want, MS.Watched, MS.Rewatch, MS.Unsure)

/** Короткое имя списка. */
val MS.short: String
    get() = status.title

/** Главная фильмов: подбор, списки и действия. */
@Composable
fun MoviesHome(
    client: HappierClient,
    catalog: LoadedCatalog?,
    all: List<MovieItem>, loaded: Boolean, waiting: Int, notice: String?, onNoticeRead: () -> Unit,
    onBack: (() -> Unit)?,
    onPick: () -> Unit,
    onShelf: (MS) -> Unit,
    onFind: () -> Unit,
    onSearch: () -> Unit,
) {
    // Each shelf gets the items its has() accepts, ordered by order() with MovieSort.Watched.
    // Because this is remembered against all, filtering and sorting rerun only when the list
    // changes, not on every recomposition.
    val byShelf = remember(all) { LISTS.associateWith { s -> s.order(all.filter { s.has(it) }, MovieSort.Watched) } }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        PageBar("Фильмы", onBack = onBack, actions = {
            CircleButton(Icons.Outlined.Search, "Найти фильм", onSearch)
        })
        // Контент скроллится; рядом — полоса прокрутки (VerticalScrollbarFor).
        val scroll = rememberScrollState()
        // The Box takes the height left under PageBar through weight. One scroll state drives both
        // the scrolling column and the scrollbar drawn over the Box's end edge.
        Box(Modifier.weight(1f).fillMaxWidth()) {
        Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
        // Ширина не больше 980 dp, по центру; снизу — место под нижние панели.
        BoxWithConstraints(Modifier.align(androidx.compose.ui.Alignment.CenterHorizontally).widthIn(max = 980.dp).fillMaxWidth().padding(horizontal = 16.dp)
            .padding(bottom = 24.dp + LocalBarInsets.current.bottom)
            .navigationBarsPadding()) {
        Column {
            if (notice != null) Notice(notice, actionLabel = "Понятно", onDismiss = onNoticeRead)

            // Hero previews take Want first, then Watched, capped at three. With 1 wanted and 5
            // watched films, that gives the wanted one plus the first two watched.
            val preview = remember(byShelf) { (byShelf[MS.Want].orEmpty() + byShelf[MS.Watched].orEmpty()).take(3) }
            // wide is true when the width class of the capped content width, not the whole window,
            // reaches Medium. The same test picks the tile layout below.
            PickHero(rememberCovers(preview, catalog, client), WindowWidth.of(this@BoxWithConstraints.maxWidth) >= WindowWidth.Medium, onPick)

            GroupHeading("Мои списки", Modifier.padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 8.dp))
            // Широко — четыре в ряд; в узком окне — сетка 2×2.
            if (WindowWidth.of(this@BoxWithConstraints.maxWidth) >= WindowWidth.Medium) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    LISTS.forEach { s ->
                        val items = byShelf[s].orEmpty()
                        // known is loaded || all.isNotEmpty(), so before the first load finishes
                        // an empty list shows no count rather than 0.
                        ShelfTile(s, items, loaded || all.isNotEmpty(), catalog, client, Modifier.weight(1f)) { onShelf(s) }
                    }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    LISTS.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            row.forEach { s ->
                                val items = byShelf[s].orEmpty()
                                ShelfTile(s, items, loaded || all.isNotEmpty(), catalog, client, Modifier.weight(1f)) { onShelf(s) }
                            }
                        }
                    }
                }
            }

            Group {
                ActionRow("Добавить в просмотренные", leadingIcon = Icons.Outlined.Add, onClick = onFind)
            }
            Hint("Не знаете, что посмотреть сегодня? Спросите ассистента — он знает ваши оценки и подберёт фильм. Оценки с другого сайта тоже можно отдать ассистенту: пришлите ему файл или список — он перенесёт их сюда.", Modifier.padding(top = 12.dp))
            // Shown only while changes are queued, that is waiting > 0; at zero the line
            // disappears.
            if (waiting > 0) Hint("Изменений ждут связи: $waiting — уйдут сами")
        }
        }
        }
            // Aligned to CenterEnd of the outer Box and filling its height, so it sits at the
            // right edge of the scroll area rather than beside the centred 980 dp column.
            VerticalScrollbarFor(scroll, Modifier.align(androidx.compose.ui.Alignment.CenterEnd).fillMaxHeight())
        }
    }
}

@Composable
private fun PickHero(covers: List<Pair<WikiFacts?, String>>,
    wide: Boolean, onPick: () -> Unit) {
    val base = MaterialTheme.colorScheme.primary
    val shape = RoundedCornerShape(30.dp)
    val light = lerp(base, Color.White, 0.22f)
    // Three stops darken primary by 18, 55 and 82 percent toward black. The 55 percent mix is
    // reused as the button's content colour.
    val bg = Brush.linearGradient(listOf(lerp(base, Color.Black, 0.18f), lerp(base, Color.Black, 0.55f), lerp(base, Color.Black, 0.82f)))
    // clip comes before background and clickable, so both the gradient and the press ripple follow
    // the 30 dp corners. The whole card calls onPick, the same as the button inside it. Narrow
    // layouts get the taller minimum height, 236 dp instead of 190 dp.
    val heroMod = Modifier.fillMaxWidth().padding(top = 8.dp).heightIn(min = if (wide) 190.dp else 236.dp)
        .clip(shape).background(bg)
        .clickable(onClickLabel = "Открыть подбор", role = Role.Button, onClick = onPick)
    Box(heroMod) {
        // Poster width sets the whole fan. At 84 dp the height is 1.48 × 84 ≈ 124 dp, and each
        // poster shifts by half the width, 42 dp.
        val poster = if (wide) 84.dp else 92.dp
        // Без обложек — три заглушки с подписью.
        val pick = covers.ifEmpty { listOf(null to "Подбор", null to "Подбор", null to "Подбор") }
        // One or two covers are drawn as they are; only an empty list falls back to the three
        // placeholders.
        PosterFan(pick, poster, 1.48f * poster, Modifier.align(androidx.compose.ui.Alignment.TopEnd)
            .padding(top = 22.dp, end = 4.dp), shift = 0.5f * poster, tilt = 9f)
        // Repeats the hero's minimum height so SpaceBetween can push the title to the top and the
        // button to the bottom.
        Column(Modifier.fillMaxWidth().heightIn(min = if (wide) 190.dp else 236.dp).padding(20.dp),
            verticalArrangement = Arrangement.SpaceBetween) {
            // Caps the title at 200 dp wide, leaving the top-end corner to the poster fan.
            Column(Modifier.widthIn(max = 200.dp)) {
                AppText("Подбор", color = Color.White,
                    style = MaterialTheme.typography.headlineMedium.copy(fontSize = 34.sp,
                        lineHeight = 38.sp, letterSpacing = (-0.6).sp),
                    fontWeight = FontWeight.Bold)
            }

            PillRow(Modifier.padding(top = 16.dp)) {
                PillButton("Листать", onClick = onPick, kind = ButtonKind.Secondary,
                    size = ButtonSize.Regular,
                    leadingIcon = Icons.Outlined.Style,
                    colorsOverride = ButtonDefaults.buttonColors(containerColor = Color.White,
                        contentColor = lerp(base, Color.Black, 0.55f)))
            }
        }
    }
}

/** Плитка списка: веер обложек + заголовок со счётчиком (счётчик — когда список известен). */
@Composable
private fun ShelfTile(shelf: MS, items: List<MovieItem>, known: Boolean,
                      catalog: LoadedCatalog?, client: HappierClient,
                      modifier: Modifier, onClick: () -> Unit) {
    // Shelf accent derived from its status; it is used only to tint the label icon through
    // tileGlyph.
    val hue = statusHue(shelf.status).color()
    CardSurface(
        modifier = modifier.semantics {
            // The card carries the spoken label: the shelf name plus films(items.size) when known,
            // otherwise just the name. The icon below has no description of its own, so the shelf
            // is announced once.
            contentDescription = shelf.short + if (known) ": ${films(items.size)}" else ""
        },
        onClick = onClick,
    ) { Column(Modifier.heightIn(min = 140.dp).padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 12.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) {
                // Веер обложек первых трёх фильмов списка.
                PosterFan(
                    rememberCovers(items.take(3), catalog, client),
                    width = 44.dp, height = 64.dp, shift = 20.dp, tilt = 7f,
                )
            }
            // The count is drawn only when known. Its 24 dp top padding drops it below the top of
            // the fan.
            if (known) AppText(items.size.toString(), fontWeight = FontWeight.Bold,
                softWrap = false, maxLines = 1,
                style = MaterialTheme.typography.headlineMedium.copy(fontSize = 26.sp, lineHeight = 30.sp),
                modifier = Modifier.padding(start = 6.dp, top = 24.dp))
        }
        // Добивка вниз: подпись прижата к низу плитки.
        Spacer(Modifier.weight(1f).heightIn(min = 10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(statusIcon(shelf.status), contentDescription = null, modifier = Modifier.size(18.dp), tint = tileGlyph(hue))
            Spacer(Modifier.width(6.dp))
            // Kept to one line with an ellipsis, so a long shelf name never wraps and changes the
            // tile's height.
            AppText(shelf.short, overflow = TextOverflow.Ellipsis, maxLines = 1,
                style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.5.sp), fontWeight = FontWeight.SemiBold)
        }
    } }
}
