/*
 * Builds one game's home page from the client's state flows. Games, tables, account settings and
 * sessions are collected as state. Board items and table rows whose kind matches the game are
 * filtered out, then turned into ongoing, past and stats lists for a vertically scrolling column.
 * Flags for the rules sheet, score sheet, overflow menu and past-list expansion live in remembered
 * state. Some of these are passed as MutableState holders so GameMenu, PastGamesColumn and the
 * settings rows can flip them. The scroll offset decides whether a fixed compact header overlays
 * the body, and both sheets are composed after the Box.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.clearFoot
import com.zenmerex.app.ui.common.tapClickable

/**
 * The past list is capped at this many rows until expanded. Here it only decides whether the «Все»
 * action appears, since PastGamesColumn reads the expansion state itself.
 */
private const val PAST_ON_PAGE = 5

/**
 * Home page of one game: ongoing and past sessions of its board kind and table kind,
 * statistics, achievements, rules and settings. Opening an ongoing session calls `onOpen`.
 */
@Composable
fun GameHomePage(
    client: HappierClient,
    game: PlayGame,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onNew: () -> Unit,
    onSideSet: () -> Unit,
    onLook: () -> Unit,
    onSettings: () -> Unit,
) {
    // Game items, tables, account settings and sessions from the client.
    val games = client.games.items.collectAsState().value
    // collectAsState yields the flow's current value, and each new emission recomposes the whole
    // page.
    val table = client.allTables.collectAsState().value
    val account = client.accountSettings.collectAsState().value
    val sessions = client.sessions.collectAsState().value
    // Keyed on sessions and account, so the list is rebuilt only when either changes, not on every
    // scroll recomposition.
    val assistants = remember(sessions, account) { Assistants.list(sessions.values, account) }
    // GameSettings.of is not remembered, so it runs again on every recomposition.
    val settings = GameSettings.of(account)
    val scroll = rememberScrollState()
    // The state object is kept as well as the delegate so the holder can be handed to children,
    // which can then open the rules sheet. The menu and past-expansion holders below follow the
    // same pattern.
    val rulesOpenState = remember { mutableStateOf(false) }
    var rulesOpen by rulesOpenState
    var scoreOpen by remember { mutableStateOf(false) }
    val menuOpenState = remember { mutableStateOf(false) }
    var menuOpen by menuOpenState
    val pastExpandedState = remember { mutableStateOf(false) }
    var pastExpanded by pastExpandedState
    // A composition-bound scope is handed to the settings rows, so work they launch is cancelled
    // when the page leaves composition.
    val scope = rememberCoroutineScope()
    // Sessions of this game's board kind and of its table kind (falling back to the board table).
    val boardSessions = remember(games, game) {
        // Copying game.board into a local allows the smart cast and the null check. A game without
        // a board kind gets no board sessions.
        val board = game.board
        if (board != null) games.values.map { it.item }.filter { it.kind == board } else emptyList()
    }
    val tableSessions = remember(table, game) {
        // The game's table kind is used first and the board's table kind second. If both are null
        // the list is empty.
        val kind = game.table ?: game.boardTable
        if (kind != null) table.values.filter { it.kind == kind } else emptyList()
    }
    // goingOf and pastOf rerun only when either filtered list changes.
    val going = remember(boardSessions, tableSessions) { goingOf(boardSessions, tableSessions) }
    val past = remember(boardSessions, tableSessions) { pastOf(boardSessions, tableSessions) }
    // statsOf is not remembered and is recomputed on every recomposition, including each scroll
    // frame.
    val stats = statsOf(game, boardSessions, tableSessions)
    // Once the body has scrolled past 250 dp, a compact top bar is shown over it.
    val heroScrollThreshold = with(LocalDensity.current) { 250.dp.toPx() }
    // scroll.value is measured in pixels, so the threshold is converted by density. At density 3
    // it is 750 px, and the header appears from a scroll of 751 px.
    val scrolled = scroll.value > heroScrollThreshold

    // The Box stacks its children in order: body, then the compact header, then the menu anchor.
    // Later children draw on top.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
            Hero(
                game = game,
                settings = settings,
                participants = assistants,
                onBack = onBack,
                onNew = onNew,
                onRules = { rulesOpen = true },
                onMenu = { menuOpen = true },
            )
            // The content is capped at 980 dp and centred, so wide screens keep a readable column.
            Column(
                Modifier.align(Alignment.CenterHorizontally).widthIn(max = 980.dp).fillMaxWidth().clearFoot(32.dp),
            ) {
                // With no ongoing sessions, both the heading and the strip are left out.
                if (going.isNotEmpty()) {
                    GroupHeading(
                        "Идут · ${going.size}",
                        Modifier.padding(start = 32.dp, end = 32.dp, top = 14.dp, bottom = 8.dp),
                    )
                    // Horizontal strip of ongoing session cards; a tap opens the session.
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each lambda captures its own s, so a tap passes that card's session id.
                        for (s in going) HomeGoingCard(s, account) { onOpen(s.id) }
                    }
                }
                // «Подробно» открывает [ScoreSheet] — полная таблица счёта.
                GroupHeading(
                    "Статистика",
                    Modifier.padding(start = 32.dp, end = 32.dp, top = 18.dp, bottom = 8.dp),
                    action = if (past.isNotEmpty()) "Подробно" else null,
                    onAction = { scoreOpen = true },
                )
                // Every tile has weight 1f, so the tiles split the row width evenly, for example
                // three tiles get a third each.
                Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    for (s in stats) StatTile(s.first, s.second, Modifier.weight(1f))
                }
                // Achievements section between «Статистика» and «Прошлые».
                GameAchievements(client, game)
                // The past heading and list appear only when at least one past session exists.
                if (past.isNotEmpty()) {
                    // «Все» shows only while collapsed and when there are more than PAST_ON_PAGE
                    // sessions. With 7 past it appears, with 5 it never does. Once tapped it
                    // disappears, and this page offers no way to collapse again.
                    GroupHeading(
                        "Прошлые",
                        Modifier.padding(start = 32.dp, end = 32.dp, top = 18.dp, bottom = 8.dp),
                        action = if (past.size > PAST_ON_PAGE && !pastExpanded) "Все" else null,
                        onAction = { pastExpanded = true },
                    )
                    // The holder is passed rather than its value, so the column reacts to
                    // expansion without this page re-reading it.
                    CardSurface(Modifier.padding(horizontal = 16.dp).fillMaxWidth()) { PastGamesColumn(past, pastExpandedState, onOpen) }
                }
                // The settings rows receive rulesOpenState and the coroutine scope, so they can
                // open the rules sheet and launch client work.
                Group(
                    "Правила и настройки",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    content = { gameHomeSettingsRows(game, assistants, settings, scope, client, onSettings, onSideSet, onLook, rulesOpenState) },
                )
            }
        }

        // Компактный хедер при прокрутке: назад, заголовок, «+ Новая партия» (только если
        // `game.ready`) и меню.
        if (scrolled) {
            // The header is a sibling of the scrolling column rather than a child, so it stays
            // pinned at the top while the body scrolls beneath it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background.copy(alpha = 0.97f))
                    .drawBehind {
                        // Бордер хедера — только снизу, 1 dp.
                        val line = 1.dp.toPx()
                        // Drawn at y = size.height, so the line sits on the header's bottom edge
                        // across its full width.
                        drawLine(Color.Black.copy(alpha = 0.08f), Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = line)
                    }
                    .statusBarsPadding()
                    .heightIn(min = 60.dp)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Uses the same onBack as the Hero's back action.
                CircleButton(Icons.AutoMirrored.Outlined.ArrowBack, "Назад", onClick = onBack)
                AppText(
                    game.title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f).padding(start = 12.dp),
                )
                // Without game.ready the plus is omitted, and the spacer alone separates the title
                // from the menu button.
                if (game.ready) {
                    // «+ Новая партия»: круглый primary-плюс.
                    Box(
                        Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary)
                            .tapClickable(onClickLabel = "Новая партия", onClick = onNew)
                            .semantics {
                                // Explicit semantics give screen readers a label and button role,
                                // since the icon itself has no description.
                                contentDescription = "Новая партия"
                                role = Role.Button
                            },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Outlined.Add, null, tint = MaterialTheme.colorScheme.onPrimary) }
                }
                // The spacer keeps the overflow button 8 dp from the plus or the title.
                Spacer(Modifier.width(8.dp))
                // Sets the same menuOpen flag as the Hero menu, so both buttons open one dropdown.
                CircleButton(Icons.Outlined.MoreVert, "Ещё", onClick = { menuOpen = true })
            }
        }

        // Выпадающее меню под круглой кнопкой ⋮ в правом верхнем углу.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 56.dp, end = 12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The dropdown anchors to this Box, pinned top-end 56 dp below the status bar. It
            // shows the same position whether or not the compact header is visible.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // GameMenu gets both holders, so it can close the menu and open the rules sheet.
                GameMenu(onNew, game, menuOpenState, rulesOpenState)
            }
        }
    }

    // The sheets are composed outside the Box, and each dismiss callback clears its own flag.
    if (rulesOpen) RulesSheet(game) { rulesOpen = false }
    // The score sheet gets the unfiltered board and table sessions, not the going and past lists.
    if (scoreOpen) ScoreSheet(game, boardSessions, tableSessions, assistants) { scoreOpen = false }
}
