/*
 * Shows the built-in mini-apps as a grid of tiles in two places: a tab screen and a full-screen
 * menu. Both hosts feed a map of per-space marks into the shared grid. Each working tile looks up
 * its own mark and reports a tap as its Space through onOpen. Tiles for apps that do not exist yet
 * store the tapped app in the host's own remembered state, which shows a description sheet until
 * it is dismissed. appsMark folds the marks of the working apps into one combined mark that a
 * caller can show for the whole apps section.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.DirectionsWalk
import androidx.compose.material.icons.automirrored.rounded.EventNote
import androidx.compose.material.icons.automirrored.rounded.StickyNote2
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.Checkroom
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Restaurant
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.FilledTonalButton
import com.zenmerex.app.ui.common.WindowWidth
import com.zenmerex.app.ui.common.barsPadding
import com.zenmerex.app.ui.common.largeTitleStyle
import com.zenmerex.app.ui.common.pageBackground
import com.zenmerex.app.ui.common.tapClickable
import com.zenmerex.app.ui.common.UnderBars
import com.zenmerex.app.ui.shell.MarkBadge
import com.zenmerex.app.ui.shell.Space
import com.zenmerex.app.ui.shell.SpaceMark
import com.zenmerex.app.ui.theme.LocalAppTokens

/** Прозрачность иконок плиток «скоро». */
private const val SOON_ALPHA = 0.42f

/**
 * Встроенные мини-приложения: общий список для [AppsScreen] и [AppsMenu].
 */
val MiniApps: List<MiniApp> = listOf(
    MiniApp("Планы", Icons.AutoMirrored.Rounded.EventNote, Color(0xFF5AA2FF) to Color(0xFF2F6BF0), Space.Plans),
    MiniApp("Заметки", Icons.AutoMirrored.Rounded.StickyNote2, Color(0xFFFFD25E) to Color(0xFFF2A007), Space.Notes),
    MiniApp("Память", Icons.Rounded.Psychology, Color(0xFFFF9CC8) to Color(0xFFE0478C), Space.Memory),
    MiniApp("Коннекторы", Icons.Rounded.Hub, Color(0xFFA493FF) to Color(0xFF6A55F0), Space.Connectors),
    MiniApp("Фильмы", Icons.Rounded.Movie, Color(0xFF6FD3FF) to Color(0xFF1E9BE0), Space.Movies),
    MiniApp("Игры", Icons.Rounded.SportsEsports, Color(0xFF9B87F5) to Color(0xFF5B3FD6), Space.Games),
)

/**
 * Мини-приложения, которых ещё нет: тап открывает [SoonSheet] с описанием.
 * К [Space] не привязаны.
 */
val SoonApps: List<SoonApp> = listOf(
    SoonApp(
        "Финансы", Icons.Rounded.AccountBalanceWallet, Color(0xFF5EDB97) to Color(0xFF1FA463),
        "Траты и подписки в одном месте. Сфотографируйте чек, и ассистент сам внесёт покупку.",
    ),
    SoonApp(
        "Питание", Icons.Rounded.Restaurant, Color(0xFFFFB766) to Color(0xFFF2781E),
        "Цель по калориям и дневник еды. Сфотографируйте тарелку, и ассистент оценит калории.",
    ),
    SoonApp(
        "Гардероб", Icons.Rounded.Checkroom, Color(0xFFEE93FF) to Color(0xFFB04AE0),
        "Сфотографируйте свои вещи, и ассистент соберёт из них образы в разных стилях.",
    ),
    SoonApp(
        "Привычки", Icons.Rounded.TaskAlt, Color(0xFF55DCD3) to Color(0xFF13A39E),
        "Отмечайте привычки каждый день, а ассистент напомнит и поддержит.",
    ),
    SoonApp(
        "Здоровье", Icons.Rounded.Favorite, Color(0xFFFF8A9B) to Color(0xFFE8344E),
        "Сон, шаги и активность из Health Connect и Apple Health. Ассистент заметит, " +
            "если вы недосыпаете, и подскажет, что поправить.",
    ),
    SoonApp(
        "Шагомер", Icons.AutoMirrored.Rounded.DirectionsWalk, Color(0xFFB4E05A) to Color(0xFF6DAE1E),
        "Шаги за день и неделю прямо с датчика телефона. Ассистент подбодрит, если сегодня мало ходили.",
    ),
    SoonApp(
        "Книги", Icons.Rounded.AutoStories, Color(0xFFE0A87A) to Color(0xFFB0703F),
        "Своя полка: что прочитано и что хочется прочитать. Ассистент найдёт нужное место в книге и прочитает сказку вслух своим голосом.",
    ),
    SoonApp(
        "Умный дом", Icons.Rounded.Home, Color(0xFFFFD86B) to Color(0xFFF0A500),
        "Пылесос, шторы, телевизор и розетки в одном месте. Скажите ассистенту „сделай уютно“, и дом подстроится.",
    ),
)

/** Сводная отметка мини-приложений: сумма счётчиков и точка, если она есть хоть у одного. */
fun appsMark(marks: Map<Space, SpaceMark>): SpaceMark {
    // Only spaces listed in MiniApps count, and spaces with no entry in the map are skipped. For
    // example, Plans with count 2, Notes with count 3 and Memory absent give 5. Marks for other
    // spaces in the map are ignored, and an empty map gives 0.
    val sum = MiniApps.mapNotNull { marks[it.space] }.fold(0) { acc, m -> acc + m.count }
    // The dot is set if any working app's mark has a dot, whatever the counts are. A missing entry
    // yields null, which never equals true.
    val dot = MiniApps.any { marks[it.space]?.dot == true }
    // The sum and the dot are both passed on as they are, so with an empty map the result is
    // SpaceMark(0, false).
    return SpaceMark(sum, dot)
}

/**
 * Вкладка «Приложения»: заголовок с кнопкой настроек и сетка плиток на всю ширину.
 */
@Composable
fun AppsScreen(
    marks: Map<Space, SpaceMark>,
    onOpen: (Space) -> Unit,
    modifier: Modifier = Modifier,
    onSettings: (() -> Unit)? = null,
    settingsMark: SpaceMark = SpaceMark.None,
) {
    // Приложение «скоро», лист которого сейчас открыт.
    var soonApp by remember { mutableStateOf<SoonApp?>(null) }
    // The modifier order matters here: pageBackground comes before statusBarsPadding, so it
    // applies to the full unpadded area, while the header and the grid start below the status bar.
    UnderBars(
        modifier = modifier
            .fillMaxSize()
            .then(Modifier.pageBackground())
            .statusBarsPadding(),
        top = {
            // Заголовок слева, настройки — по правому краю.
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 12.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title take all the width left in the row, which pushes the
                // settings button to the right edge. Without it, Arrangement.Start would place the
                // button right after the text.
                AppText(
                    "Приложения",
                    Modifier.weight(1f).padding(top = 8.dp, bottom = 8.dp),
                    style = largeTitleStyle(),
                )
                // The settings button is composed only when a callback is given, so callers that
                // pass no onSettings get a header with only the title.
                if (onSettings != null) {
                    // The Box gives the badge a parent to align against, so it can sit on the
                    // button's top-end corner and overlap it.
                    Box {
                        // The icon's description is null because the semantics below supply the
                        // full spoken label. The dot is requested only when there is no count, so
                        // a number and a dot never appear together on the button.
                        CircleButton(
                            Icons.Outlined.Settings,
                            null,
                            onSettings,
                            Modifier.semantics {
                                // The count takes precedence over the dot. Count 3 reads
                                // "Настройки: 3". Count 0 with a dot reads "Настройки: есть
                                // новое". Otherwise the label is just "Настройки".
                                contentDescription = "Настройки" + when {
                                    settingsMark.count > 0 -> ": " + settingsMark.count
                                    settingsMark.dot -> ": есть новое"
                                    else -> ""
                                }
                            },
                            dot = settingsMark.dot && settingsMark.count == 0,
                        )
                        // The numeric badge is drawn only for a positive count. It is shifted 4 dp
                        // right and 4 dp up so it overhangs the button's corner.
                        if (settingsMark.count > 0) {
                            MarkBadge(settingsMark, Modifier.align(Alignment.TopEnd).offset(x = 4.dp, y = (-4).dp))
                        }
                    }
                }
            }
        },
    ) {
        // BoxWithConstraints exposes the content width so the tile size can follow it. Windows
        // classified as Medium or wider get a 108 dp minimum tile, and smaller ones get 88 dp.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // На широких окнах плитки крупнее.
            val tile = if (WindowWidth.of(maxWidth) >= WindowWidth.Medium) 108.dp else 88.dp
            // open is null because the tab screen highlights no tile. A soon tap only stores the
            // app, and the sheet itself is shown below.
            AppTiles(marks, open = null, onOpen = onOpen, onSoon = { soonApp = it }, tile = tile)
        }
    }

    // The sheet is composed only while soonApp is non-null, and closing it resets the state to
    // null, which removes it. The state is remembered inside this screen, so it is lost when the
    // screen leaves composition.
    soonApp?.let { app -> SoonSheet(app) { soonApp = null } }
}

/** Сетка мини-приложений: общая для [AppsScreen] и [AppsMenu]. */
@Composable
private fun AppTiles(
    marks: Map<Space, SpaceMark>,
    open: Space?,
    onOpen: (Space) -> Unit,
    onSoon: (SoonApp) -> Unit,
    tile: Dp,
    modifier: Modifier = Modifier,
) {
    // Adaptive cells fit as many columns as allow at least the tile width each, then share the
    // leftover width evenly. For example, about 400 dp of width with an 88 dp minimum gives 4
    // columns, before content padding is taken out.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(tile),
        modifier = modifier.fillMaxWidth(),
        contentPadding = barsPadding(8.dp, 4.dp, 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Lazy grid keys must be unique, so titles must not repeat within MiniApps. The "soon-"
        // prefix keeps the soon keys apart from the working keys even if a title appears in both
        // lists.
        items(MiniApps.size, key = { MiniApps[it].title }) { i ->
            val app = MiniApps[i]
            // A space missing from the map gets SpaceMark.None. The tile is lit only when its
            // space equals the currently open one.
            AppTile(app, marks[app.space] ?: SpaceMark.None, lit = open == app.space) {
                onOpen(app.space)
            }
        }
        // «Скоро» — после рабочих; тап открывает лист с описанием.
        items(SoonApps.size, key = { "soon-" + SoonApps[it].title }) { i ->
            SoonTile(SoonApps[i]) { onSoon(SoonApps[i]) }
        }
    }
}

/**
 * Плитка «скоро»: того же размера, что рабочие, но иконка полупрозрачная,
 * а подпись приглушена.
 */
@Composable
internal fun SoonTile(app: SoonApp, onClick: () -> Unit) {
    // clip comes before tapClickable, so the touch feedback stays inside the rounded shape. The
    // padding comes after it, so the clickable area includes the padding. mergeDescendants makes a
    // screen reader announce the tile as one item.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .tapClickable(onClick = onClick)
            .padding(vertical = 6.dp)
            .semantics(mergeDescendants = true) {
                // For example, the finance tile is read as "Финансы: скоро".
                contentDescription = app.title + ": скоро"
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The alpha wraps the whole badge, so both the gradient and the white icon fade to
        // SOON_ALPHA.
        Box(
            modifier = Modifier
                .size(58.dp)
                .alpha(SOON_ALPHA)
                .clip(RoundedCornerShape(17.dp))
                .background(Brush.linearGradient(listOf(app.colors.first, app.colors.second))),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own, because the tile's merged description
            // already names the app.
            Icon(app.icon, null, Modifier.size(32.dp), tint = Color.White)
        }
        Spacer(Modifier.height(8.dp))
        // The title is dimmed to 55% of onSurface, while working tiles use full opacity. Long
        // titles are cut to one line with an ellipsis.
        AppText(
            app.title,
            Modifier.padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 20.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Лист «скоро»: описание будущего приложения. Открывается из [AppsScreen] и [AppsMenu].
 */
@Composable
fun SoonSheet(app: SoonApp, onClose: () -> Unit) {
    // Dismissing the sheet calls the same onClose as the button, so both paths clear the caller's
    // soonApp state.
    AdaptiveSheet(onDismiss = onClose) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(top = 8.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This is an enlarged version of the tile badge: 84 dp with a 46 dp icon, against 58
            // dp and 32 dp on the tile.
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Brush.linearGradient(listOf(app.colors.first, app.colors.second))),
                contentAlignment = Alignment.Center,
            ) {
                Icon(app.icon, null, Modifier.size(46.dp), tint = Color.White)
            }
            Spacer(Modifier.height(16.dp))
            AppText(app.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            AppText(
                app.text,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))
            // Uses the accent colour from LocalAppTokens when it is provided, and falls back to
            // the theme's primary colour otherwise.
            AppText(
                "Будет скоро",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = LocalAppTokens.current?.accent ?: MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            // The button also calls onClose. Its label content is taken from
            // AppsScreenSingletons.closeButtonText.
            FilledTonalButton(onClose, Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(16.dp), content = AppsScreenSingletons.closeButtonText)
        }
    }
}

/**
 * Working tile: it gets a secondaryContainer background when lit, shows a mark badge over the
 * icon, and calls onClick on tap. Its spoken label carries the same count or "new" suffix as the
 * settings button.
 */
@Composable
internal fun AppTile(app: MiniApp, mark: SpaceMark, lit: Boolean = false, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (lit) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .tapClickable(onClick = onClick)
            .padding(vertical = 6.dp)
            .semantics(mergeDescendants = true) {
                // Exposes the highlight to accessibility services as a selected state, not only as
                // a colour.
                selected = lit
                // The count takes precedence over the dot. For example, "Заметки" with count 2 is
                // read as "Заметки: 2", and with only a dot it is read as "Заметки: есть новое".
                this.contentDescription = app.title + when {
                    mark.count > 0 -> ": " + mark.count
                    mark.dot -> ": есть новое"
                    else -> ""
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The outer Box overlays the badge on the gradient icon without changing the tile's layout
        // size.
        Box {
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .clip(RoundedCornerShape(17.dp))
                    .background(Brush.linearGradient(listOf(app.colors.first, app.colors.second))),
                contentAlignment = Alignment.Center,
            ) {
                Icon(app.icon, null, Modifier.size(32.dp), tint = Color.White)
            }
            // Every mark is passed to MarkBadge, SpaceMark.None included, so deciding what to draw
            // is left to MarkBadge. The settings button, by contrast, checks the count itself
            // first.
            MarkBadge(mark, Modifier.align(Alignment.TopEnd).offset(x = 5.dp, y = (-5).dp))
        }
        Spacer(Modifier.height(8.dp))
        // The title is drawn at full onSurface opacity, unlike the dimmed title on soon tiles.
        AppText(
            app.title,
            Modifier.padding(horizontal = 4.dp),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 20.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Полноэкранное меню приложений: заголовок и сетка плиток, открытое приложение подсвечено.
 */
@Composable
fun AppsMenu(
    open: Space,
    marks: Map<Space, SpaceMark>,
    onOpen: (Space) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The menu keeps its own soonApp state, independent of the one in AppsScreen.
    var soonApp by remember { mutableStateOf<SoonApp?>(null) }
    // «Скоро» открывает [SoonSheet], как и в [AppsScreen].
    Column(modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The heading text comes from Space.Apps.label rather than a literal, unlike the tab
        // screen's title.
        AppText(
            Space.Apps.label,
            Modifier.padding(start = 20.dp, top = 12.dp, end = 12.dp, bottom = 8.dp),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineSmall,
        )
        // The menu always uses an 88 dp tile, whatever the window width. Passing open highlights
        // the app that is currently shown.
        AppTiles(marks, open, onOpen, { soonApp = it }, tile = 88.dp)
    }
    // The sheet is composed outside the Column, so it does not take part in the menu's vertical
    // layout.
    soonApp?.let { app -> SoonSheet(app) { soonApp = null } }
}
