/*
 * Shows an interactive terminal for one remote machine. A session object sends RPC calls through
 * the client and exposes state, screen and link flows, which are collected and passed to a
 * stateless content composable. The content shows status notices, the newest link from the output,
 * a monospaced screen that reports its size in columns and rows, a bar of terminal keys and a
 * one-line command field. Key presses on the screen become terminal keys, control bytes or text.
 * Pasted or typed text that holds a loopback login address goes to the machine over RPC instead of
 * being typed, and the reply appears as a notice; retry and restart both work by bumping a counter
 * that relaunches the session's run effect.
 */
package com.zenmerex.app.ui.term

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.MachineTerminal
import com.zenmerex.app.core.term.TermKey
import com.zenmerex.app.core.term.TermLinks
import com.zenmerex.app.core.term.TermRun
import com.zenmerex.app.core.term.TermScreen
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.WindowWidth
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.sideways
import com.zenmerex.app.ui.common.windowClass
import com.zenmerex.app.ui.theme.MonoFamily
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Терминал машины доступен в этой сборке. */
const val hasMachineTerminal = true

/**
 * Also used to repaint the character under the cursor so it stays readable on the cursor block.
 */
private val TermBackground = Color(0xFF1E1E1E)
/**
 * Default text color, and the base that dimmed runs fade when they carry no foreground color of
 * their own.
 */
private val TermForeground = Color(0xFFD4D4D4)

/**
 * Fill of the block cursor drawn behind the cursor cell.
 */
private val TermCursor = Color(0xFFE6E6E6)

/**
 * Order matters: a key's index here (A is 0, Z is 25) plus one is the control byte sent for
 * Ctrl+letter.
 */
private val Letters = listOf(
    Key.A, Key.B, Key.C, Key.D, Key.E, Key.F, Key.G, Key.H, Key.I, Key.J, Key.K, Key.L, Key.M,
    Key.N, Key.O, Key.P, Key.Q, Key.R, Key.S, Key.T, Key.U, Key.V, Key.W, Key.X, Key.Y, Key.Z,
)

@Composable
fun TerminalPage(client: HappierClient, launch: TerminalLaunch, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // The session is rebuilt only when the launch changes; every RPC it makes goes to the launch's
    // machine with a 30 000 ms timeout.
    val session = remember(launch) {
        MachineTerminal(
            { method, params -> client.machineRpc(launch.machineId, method, params, 30_000L) },
            launch.key,
            launch.command,
        )
    }
    // Смена счётчика перезапускает сеанс.
    var runKey by remember(session) { mutableIntStateOf(0) }
    // Keyed on runKey, so bumping the counter cancels the running session.run() coroutine and
    // starts a new one; leaving the page cancels it as well.
    LaunchedEffect(session, runKey) { session.run() }
    // Each of the three flows triggers recomposition when it emits, so notices, screen and link
    // row follow the session without polling.
    val state by session.state.collectAsState()
    val screen by session.screen.collectAsState()
    val links by session.links.collectAsState()
    // Size, send, key and paste go straight to the session; only the loopback, retry and restart
    // paths add logic here.
    TerminalPageContent(
        state,
        screen,
        links,
        launch.hint,
        modifier,
        onSize = session::resize,
        onSend = session::send,
        onKey = session::key,
        onPaste = session::paste,
        onLoopback = { url ->
            openOnMachine(client, launch.machineId, url)
        },
        onRetry = { runKey += 1 },
        onRestart = {
            scope.launch {
                // restart() is awaited before the counter changes, so the new run starts only
                // after the restart call has returned.
                session.restart()
                runKey += 1
            }
        },
    )
}

/**
 * Asks the machine to open a loopback address itself and turns the reply into a message for the
 * user; apart from cancellation it always returns a string and never throws.
 */
private suspend fun openOnMachine(client: HappierClient, machineId: String, url: String): String {
    try {
        val response = client.machineRpc(
            machineId,
            "zenmerex.loopback.open",
            jsonOf("url" to url),
            30_000L,
        )
        val result = response as? JsonObject
        // Success needs an "ok" primitive whose text is exactly "true"; a non-object reply, a
        // missing field or any other value counts as failure.
        val ok = (result?.get("ok") as? JsonPrimitive)?.content == "true"
        if (ok) {
            return "Компьютер открыл адрес входа — вход завершается в окне команд."
        }
        // With no "error" primitive in the reply, a fixed phrase stands in as the reason.
        val reason = (result?.get("error") as? JsonPrimitive)?.content ?: "нет ответа"
        return "Компьютер не открыл адрес: $reason. Если программа уже не ждёт входа, начните вход заново."
    } catch (e: Exception) {
        // Cancellation is rethrown so that leaving the page stops the coroutine instead of showing
        // the fallback message.
        if (e is CancellationException) throw e
        // Any other failure, a timeout included, is reported as the machine's app not handling
        // such addresses, with the error text appended in parentheses.
        return "ZenmeRex на компьютере пока не умеет открывать такие адреса — обновите его кнопкой «Обновить» в настройках, затем нажмите «Вставить» ещё раз. (${ErrorText.of(e)})"
    }
}

/**
 * Holds only local UI state (draft, loopback message, focus); every terminal effect goes through
 * callbacks whose defaults do nothing, so it can be shown with a fixed state and screen.
 */
@Composable
fun TerminalPageContent(
    state: MachineTerminal.State,
    screen: TermScreen?,
    links: List<MachineTerminal.Link>,
    hint: String?,
    modifier: Modifier = Modifier,
    onSize: (cols: Int, rows: Int) -> Unit = { _, _ -> },
    onSend: (text: String) -> Unit = {},
    onKey: (key: TermKey) -> Unit = {},
    onPaste: (text: String) -> Unit = {},
    onLoopback: suspend (url: String) -> String = { "" },
    onRetry: () -> Unit = {},
    onRestart: () -> Unit = {},
) {
    val uriHandler = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    // Draft of the command field; cleared after every send, whether the text went to the terminal
    // or to the machine as a login address.
    val draft = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Сообщение о передаче адреса входа на компьютер.
    val loopback = remember { mutableStateOf<String?>(null) }
    val fieldFocus = remember { FocusRequester() }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (hint != null) {
            AppText(
                text = hint,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Starting and any other state show no notice; Starting is marked only by the spinner over
        // the screen. Example: Ended with code 130 reads "Сеанс завершён (код 130)", and a null
        // code leaves the base text.
        when (state) {
            is MachineTerminal.State.Failed -> Notice(
                text = "Терминал не открылся: ${state.message}",
                error = true,
                action = "Повторить",
                onAction = onRetry,
            )
            is MachineTerminal.State.Ended -> Notice(
                text = "Сеанс завершён" + (state.code?.let { " (код $it)" } ?: ""),
                action = "Начать заново",
                onAction = onRestart,
            )
            is MachineTerminal.State.Away -> Notice(text = "Машина не отвечает — жду её: ${state.message}")
            else -> {}
        }
        // The message stays until the user hides it or a newer loopback hand-over replaces it.
        val link = loopback.value
        if (link != null) {
            Notice(text = link, action = "Скрыть") { loopback.value = null }
        }
        // Последняя ссылка из вывода, дополненная по содержимому экрана.
        val authLink = links.lastOrNull()?.let { it.copy(url = TermLinks.complete(it.url, screen)) }
        if (authLink != null) {
            // An exception from openUri, such as no app able to open the link, is swallowed so the
            // tap simply does nothing.
            LinkRow(
                link = authLink,
                onOpen = { runCatching { uriHandler.openUri(authLink.url) } },
                onCopy = { clipboard.setText(AnnotatedString(authLink.url)) },
            )
        }
        // weight(1f) gives the screen all height left after notices, link row, key bar and field,
        // and that height sets the row count it reports.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Keys reach typeKey only while the screen holds focus, which a tap requests; when
            // typeKey returns false the event continues to other handlers.
            TerminalScreenView(
                screen,
                onSize,
                Modifier
                    .fillMaxSize()
                    .focusRequester(fieldFocus)
                    .focusable()
                    .onPreviewKeyEvent { event ->
                        typeKey(event, onSend, onKey) {
                            // Ctrl+Shift+V reads the clipboard; with no text nothing happens,
                            // otherwise the text goes through give without a newline, so it is
                            // pasted or handed over as a login address.
                            clipboard.getText()?.let { loopback.give(onLoopback, onSend, onPaste, scope, it.text) }
                        }
                    }
                    .clickable { runCatching { fieldFocus.requestFocus() } },
            )
            if (state == MachineTerminal.State.Starting) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center).size(28.dp),
                    strokeWidth = 2.dp,
                )
            }
        }
        // The bar's paste button takes the same clipboard path as Ctrl+Shift+V; copying the screen
        // does nothing until a first screen has arrived.
        KeyBar(onKey, onPaste = {
            clipboard.getText()?.let { loopback.give(onLoopback, onSend, onPaste, scope, it.text) }
        }, onCopyScreen = {
            screen?.let { clipboard.setText(AnnotatedString(it.screenText())) }
        }, onRestart = onRestart)
        // The send icon and the keyboard's Send action both pass the draft with newline = true, so
        // plain text is typed and followed by a carriage return; an empty draft sends a lone "\r",
        // acting as Enter.
        AppTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(fontSize = 14.sp, fontFamily = MonoFamily),
            placeholder = { AppText("Команда") },
            trailingIcon = {
                IconButton(onClick = {
                    loopback.give(onLoopback, onSend, onPaste, scope, draft.value, newline = true)
                    draft.value = ""
                }) {
                    Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = "Отправить")
                }
            },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Send,
            ),
            keyboardActions = KeyboardActions(onSend = {
                loopback.give(onLoopback, onSend, onPaste, scope, draft.value, newline = true)
                draft.value = ""
            }),
            singleLine = true,
        )
    }
}

/**
 * Адрес входа на loopback передаёт компьютеру и пишет ответ в сообщение; остальной текст
 * уходит в терминал: с Enter — вводом, без него — вставкой.
 */
private fun MutableState<String?>.give(
    onLoopback: suspend (String) -> String,
    onSend: (String) -> Unit,
    onPaste: (String) -> Unit,
    scope: CoroutineScope,
    raw: String,
    newline: Boolean = false,
) {
    // TermLinks.loopback picks the route: a non-null result is the address to hand over, and in
    // that case the raw text is not sent to the terminal at all.
    val local = TermLinks.loopback(raw)
    if (local == null) {
        // Example: "ls" with newline becomes "ls\r" through onSend; without newline the same text
        // goes to onPaste unchanged.
        if (newline) onSend("$raw\r") else onPaste(raw)
        return
    }
    // The placeholder shows at once and is replaced when the reply arrives; if two hand-overs
    // overlap, whichever reply lands last stays.
    this.value = "Передаю адрес входа на компьютер…"
    // The coroutine lives in the caller's composition scope, so leaving the page cancels the
    // request, and openOnMachine rethrows that cancellation.
    scope.launch {
        this@give.value = onLoopback(local)
    }
}

/** Ссылка из вывода терминала: открыть или скопировать. */
@Composable
private fun LinkRow(link: MachineTerminal.Link, onOpen: () -> Unit, onCopy: () -> Unit) {
    Surface(shape = RoundedCornerShape(14.dp), color = cardColor()) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(start = 14.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.Link,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(20.dp),
            )
            // weight(1f) gives the text column the space between the icon and the buttons; the URL
            // is cut to one line with an ellipsis.
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                AppText(
                    text = if (link.auth) "Ссылка для входа" else "Ссылка",
                    style = MaterialTheme.typography.bodyMedium,
                )
                AppText(
                    text = link.url,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            TextButton(onClick = onOpen, modifier = Modifier.heightIn(min = 44.dp)) { AppText("Открыть") }
            IconButton(onClick = onCopy) {
                Icon(Icons.Outlined.ContentCopy, contentDescription = "Скопировать")
            }
        }
    }
}

/** Полоса клавиш терминала и действий с экраном. */
@Composable
private fun KeyBar(
    onKey: (TermKey) -> Unit,
    onPaste: () -> Unit,
    onCopyScreen: () -> Unit,
    onRestart: () -> Unit,
) {
    // Scroll position of the button row, kept across recompositions and handed to sideways.
    val scrolling = rememberScrollState()
    Row(
        modifier = Modifier.fillMaxWidth().sideways(scrolling),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        KeyButton(label = "Вставить", onClick = onPaste)
        // Each key button sends one TermKey through onKey; paste, screen copy and restart use
        // their own callbacks.
        KeyButton(label = "Enter") { onKey(TermKey.Enter) }
        KeyButton(label = "Esc") { onKey(TermKey.Esc) }
        KeyButton(label = "Tab") { onKey(TermKey.Tab) }
        KeyButton(label = "Ctrl+C") { onKey(TermKey.CtrlC) }
        KeyButton(label = "↑") { onKey(TermKey.Up) }
        KeyButton(label = "↓") { onKey(TermKey.Down) }
        KeyButton(label = "←") { onKey(TermKey.Left) }
        KeyButton(label = "→") { onKey(TermKey.Right) }
        KeyButton(label = "Копировать экран", icon = Icons.Outlined.ContentCopy, onClick = onCopyScreen)
        KeyButton(label = "Заново", icon = Icons.Outlined.Refresh, onClick = onRestart)
    }
}

@Composable
private fun KeyButton(label: String, icon: ImageVector? = null, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        // A 44 dp minimum in both directions keeps one-glyph labels such as the arrows at a usable
        // touch size.
        Row(
            modifier = Modifier.heightIn(min = 44.dp).widthIn(min = 44.dp).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp).padding(end = 0.dp))
            // The 6 dp gap before the label exists only when an icon is shown.
            AppText(
                label,
                modifier = Modifier.padding(start = if (icon != null) 6.dp else 0.dp),
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Экран терминала: строки моноширинным шрифтом. По ширине ячейки и высоте строки считает
 * размер в столбцах и строках и сообщает его через [onSize]. Пока пользователь не прокрутил
 * вывод вручную, список следует за последней строкой; кнопка внизу возвращает следование.
 */
@Composable
private fun TerminalScreenView(screen: TermScreen?, onSize: (cols: Int, rows: Int) -> Unit, modifier: Modifier = Modifier) {
    val window = windowClass()
    // Windows of Medium width and up get 13 sp text on 18 sp lines, smaller ones 12 sp on 16 sp.
    val wide = window.width >= WindowWidth.Medium
    val base = TextStyle(
        color = TermForeground,
        fontFamily = MonoFamily,
        fontSize = if (wide) 13.sp else 12.sp,
        lineHeight = if (wide) 18.sp else 16.sp,
    )
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Ширина ячейки — средняя ширина символа по образцу из 20 букв.
    val cellWidth = remember(base, density) {
        // Averaging over 20 glyphs keeps the fractional width: if the sample measures 168 px, each
        // cell is 8.4 px.
        measurer.measure("M".repeat(20), base).size.width / 20f
    }
    // Pixel height of one terminal row, used both for the row count and, through the line height
    // of base, for each item.
    val lineHeight = with(density) { base.lineHeight.toPx() }
    // Padding comes before BoxWithConstraints, so the constraints describe the inner area the grid
    // must fit.
    BoxWithConstraints(modifier = modifier.background(TermBackground, RoundedCornerShape(14.dp)).padding(horizontal = 8.dp, vertical = 6.dp)) {
        // Example: 1000 px across 8.4 px cells gives 119 columns; the clamps keep a tiny or huge
        // layout inside 20..500 columns and 4..500 rows.
        val cols = (constraints.maxWidth / cellWidth).toInt().coerceIn(20, 500)
        // Example: 800 px at 40 px per line gives 20 rows.
        val rows = (constraints.maxHeight / lineHeight).toInt().coerceIn(4, 500)
        // The size is sent only when the column or row count or the size callback changes, not on
        // every recomposition.
        LaunchedEffect(cols, rows, onSize) { onSize(cols, rows) }
        val list = rememberLazyListState()
        var following by remember { mutableStateOf(true) }
        // Zero while no screen has arrived, which keeps the list empty and hides the jump button.
        val count = screen?.lines?.size ?: 0
        // Прокрутка пальцем вверх снимает следование, доход до конца возвращает его.
        val byHand = remember(list) {
            object : NestedScrollConnection {
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    // Positive y before a scroll means the finger drags content down, toward
                    // earlier lines; only user input counts, so the code's own jumps never end
                    // following.
                    if (source == NestedScrollSource.UserInput && available.y > 0f) following = false
                    // Returning zero consumes nothing, so the list still scrolls as usual.
                    return Offset.Zero
                }

                override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                    // Runs after every scroll, flings included; once the list cannot move further
                    // toward the end, following resumes.
                    if (!list.canScrollForward) following = true
                    return Offset.Zero
                }
            }
        }
        // Relaunched for each new screen object; while following, it jumps to the last line so new
        // output stays in view.
        LaunchedEffect(screen) {
            if (following && count > 0) list.scrollToItem(count - 1)
        }
        SelectionContainer {
            LazyColumn(
                Modifier
                    .fillMaxSize()
                    .nestedScroll(byHand)
                    .testTag("terminal-screen"),
                state = list,
            ) {
                // Items cover the whole line list, history first and then the visible rows.
                items(count) { index ->
                    if (screen == null) return@items
                    // The cursor row is the visible row cursorY offset by historyLines: with 100
                    // history lines and cursorY 3 the cursor sits on item 103, and every other
                    // item gets null.
                    val cursorX = if (screen.cursorVisible && index == screen.historyLines + screen.cursorY) screen.cursorX else null
                    val cellMods = if (cursorX != null && cursorX >= 0) {
                        // The block is one cell wide, spans the item height and starts at cursorX
                        // times cellWidth; with 8 px cells, column 5 starts at 40 px. A negative
                        // cursorX draws no block.
                        Modifier.drawBehind { drawRect(color = TermCursor, topLeft = Offset(cursorX * cellWidth, 0f), size = Size(cellWidth, size.height)) }
                    } else {
                        Modifier
                    }
                    // One line, no soft wrap and clipping keep one item per terminal row even when
                    // a line is wider than the view.
                    AppText(
                        text = screen.lines[index].lineText(cursorX),
                        modifier = cellMods,
                        style = base,
                        maxLines = 1,
                        softWrap = false,
                        overflow = TextOverflow.Clip,
                    )
                }
            }
        }
        // Shown only after following was turned off and there is output; the tap restores
        // following and asks the list to jump to the last line on its next layout.
        if (!following && count > 0) {
            SmallFloatingActionButton(
                onClick = {
                    following = true
                    list.requestScrollToItem(count - 1)
                },
                modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            ) {
                Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = null)
            }
        }
    }
}

/** Строка из отрезков; символ под курсором красится цветом фона. */
private fun List<TermRun>.lineText(cursorX: Int?): AnnotatedString = buildAnnotatedString {
    // Runs become consecutive spans, so character offsets match the run texts joined in order.
    for (run in this@lineText) {
        // Colors are ARGB ints; without one the color stays Unspecified and the base style's color
        // applies.
        val fg = run.fg?.let { Color(it) } ?: Color.Unspecified
        // Dim runs keep their own color, or TermForeground when they have none, at 0.6 alpha.
        val style = SpanStyle(
            color = if (run.dim) (fg.takeIf { it != Color.Unspecified } ?: TermForeground).copy(alpha = 0.6f) else fg,
            background = run.bg?.let { Color(it) } ?: Color.Unspecified,
            fontWeight = if (run.bold) FontWeight.Bold else null,
            fontStyle = if (run.italic) FontStyle.Italic else null,
            textDecoration = if (run.underline) TextDecoration.Underline else null,
        )
        pushStyle(style)
        append(run.text)
        pop()
    }
    if (cursorX != null) {
        val i = cursorX
        // cursorX is used as an index into the joined text; when it lies past the end of the line
        // nothing is recolored, though the block behind is still drawn.
        if (i in 0 until this@buildAnnotatedString.length) {
            addStyle(SpanStyle(color = TermBackground), i, i + 1)
        }
    }
}

/** Разбирает нажатие на поверхности терминала; `false` пропускает событие дальше. */
private fun typeKey(
    event: KeyEvent,
    onSend: (String) -> Unit,
    onKey: (TermKey) -> Unit,
    onPaste: () -> Unit,
): Boolean {
    // Only key-down is handled; key-up and other events return false and pass on.
    if (event.type != KeyEventType.KeyDown) return false
    // Named keys are checked before modifiers, so Ctrl+Enter or Shift+Tab still send plain Enter
    // or Tab.
    val special = when (event.key) {
        Key.Enter, Key.NumPadEnter -> TermKey.Enter
        Key.Backspace -> TermKey.Backspace
        Key.Tab -> TermKey.Tab
        Key.Escape -> TermKey.Esc
        Key.DirectionUp -> TermKey.Up
        Key.DirectionDown -> TermKey.Down
        Key.DirectionLeft -> TermKey.Left
        Key.DirectionRight -> TermKey.Right
        Key.MoveHome -> TermKey.Home
        Key.MoveEnd -> TermKey.End
        Key.PageUp -> TermKey.PageUp
        Key.PageDown -> TermKey.PageDown
        Key.Delete -> TermKey.Delete
        else -> null
    }
    if (special != null) {
        onKey(special)
        return true
    }
    // Ctrl together with Alt skips this branch and falls through to text input by code point.
    if (event.isCtrlPressed && !event.isAltPressed) {
        // Shift is checked only for V, so Ctrl+Shift+C sends the same byte as Ctrl+C.
        if (event.isShiftPressed && event.key == Key.V) {
            onPaste()
            return true
        }
        val letter = Letters.indexOf(event.key)
        if (letter >= 0) {
            // Ctrl+буква уходит управляющим байтом: Ctrl+A → 0x01 … Ctrl+Z → 0x1A.
            onSend((letter + 1).toChar().toString())
            return true
        }
        // Other Ctrl combinations, such as Ctrl with a digit, are left unhandled.
        return false
    }
    val codePoint = event.utf16CodePoint
    // A zero or control code point is not typed; Character.toChars turns a code point above U+FFFF
    // into a surrogate pair before sending.
    return if (codePoint > 0 && !Character.isISOControl(codePoint)) {
        onSend(String(Character.toChars(codePoint)))
        true
    } else {
        false
    }
}
