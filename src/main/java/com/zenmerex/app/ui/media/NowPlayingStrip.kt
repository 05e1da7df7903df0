/*
 * Shows a slim player strip while NowPlaying.state holds a value, and a full music player in a
 * sheet that the strip can open. Data moves one way: the composables collect NowPlaying.state,
 * music, known and playerShown as Compose state, and every tap is sent back as a call on
 * NowPlaying. The host supplies chat navigation and per-item actions through two composition
 * locals. When a local is left null, the matching entries disappear. The full player is tied to
 * one strip instance by an identity token stored in NowPlaying.playerShown, so only the strip that
 * wrote the token shows the sheet and clears it.
 */
package com.zenmerex.app.ui.media

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.player.MusicOrder
import com.zenmerex.app.core.player.MusicQueueState
import com.zenmerex.app.core.player.MusicRepeat
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.platform.onSecondaryClick
import com.zenmerex.app.ui.chat.MessageAction
import com.zenmerex.app.ui.chat.MessageActionsMenu
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.common.Notice

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Открывает чат с воспроизводимым сообщением. Не задан — переход к чату недоступен. */
val LocalOpenPlayingChat = compositionLocalOf<((String) -> Unit)?> { null }

/** Фабрика действий над воспроизводимым элементом. Не задана — список действий пуст. */
val LocalPlayerActions = compositionLocalOf<((PlayItem) -> List<MessageAction>)?> { null }

/**
 * Полоса проигрывателя: кнопка ⏯, название, скорость (для голосовых) и кнопка закрытия,
 * под ними — полоса перемотки. Пока ничего не играет, полоса скрыта.
 */
@Composable
fun NowPlayingStrip(modifier: Modifier = Modifier) {
    // lastState держит последнее не-null состояние, чтобы при закрывающей анимации было что рисовать.
    val state by NowPlaying.state.collectAsState()
    // Seeded once with the state at first composition, so it is null only if nothing has played
    // since this strip entered composition.
    val lastState = remember { mutableStateOf(state) }
    // Runs on every recomposition but only copies non-null values, so a null state never erases
    // the last item shown.
    state?.let { lastState.value = it }
    // When state turns null, visible becomes false but the content still draws lastState, so the
    // shrink-and-fade exit animates the last track instead of an empty box.
    AnimatedVisibility(
        visible = state != null,
        modifier = modifier,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
    ) {
        // A null lastState here can only coincide with visible being false, so nothing is drawn
        // while the strip is hidden anyway.
        lastState.value?.let { StripContent(it) }
    }
}

/** Время голосового: сегодня — «в HH:mm», иначе «d MMM в HH:mm»; пустая строка для неизвестного. */
fun voiceWhen(at: Long): String {
    // A zero or negative timestamp counts as unknown, and the strip then shows "Title " with only
    // a trailing space after the name.
    if (at <= 0L) return ""
    // A fixed Russian locale makes month abbreviations Russian whatever the device language is.
    val locale = Locale.forLanguageTag("ru")
    // Both instants are formatted to an eight-digit year-month-day string in the default time
    // zone. Equal strings mean the same calendar day, not merely a difference of under 24 hours.
    val day = SimpleDateFormat("yyyyMMdd", locale)
    // The quotes make в literal text. A same-day timestamp yields something like "в 14:05", and an
    // earlier day puts the day number and abbreviated month before it.
    val pattern = if (day.format(Date(System.currentTimeMillis())) == day.format(Date(at))) "'в' HH:mm" else "d MMM 'в' HH:mm"
    // New formatter instances are built on each call, so callers on different threads share no
    // formatter object.
    return SimpleDateFormat(pattern, locale).format(Date(at))
}

/**
 * Draws one strip for the given non-null state: a play button, a clickable title pill, an optional
 * speed chip, a close button and a thin seek line. It also hosts the speed sheet and, for music,
 * the full player.
 */
@Composable
private fun StripContent(s: NowState) {
    val primary = MaterialTheme.colorScheme.primary
    // Set by the speed chip's long action and reset by the sheet's dismiss callback. It is local
    // to this strip and separate from the full player's own flag.
    var speedMenu by remember { mutableStateOf(false) }
    val desc = "Плеер"
    // Токен полноэкранного плеера этого экземпляра полосы: плеер открыт, только если показан именно он.
    val token = remember { Any() }
    val playerShown by NowPlaying.playerShown.collectAsState()
    // Reference equality against this instance's token means another strip showing the same
    // playback keeps isPlayer false even while some full player is open.
    val isPlayer = playerShown === token
    val openInChat = LocalOpenPlayingChat.current
    // This flag drives the label format, the pill's click target, whether the speed chip appears
    // and whether the full player may be shown.
    val isMusic = s.item.kind == PlayKind.Music
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = desc },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(start = 4.dp, end = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and label follow s.playing, and loading is passed to the glyph so it can
            // reflect that state as well.
            RoundIconButton(
                onClick = { if (s.playing) NowPlaying.pause() else NowPlaying.resume() },
                label = if (s.playing) "Пауза" else "Слушать",
            ) { PlayGlyph(s.playing, s.loading, primary, 26.dp) }
            // Музыка открывает полноэкранный плеер, голосовое — чат с сообщением.
            val pillMods = when {
                // The token is written before loadMusic, so the next recomposition of this strip
                // sees isPlayer true and opens the sheet while the queue is still loading.
                isMusic -> Modifier.clickable(onClickLabel = "Открыть плеер") {
                    NowPlaying.playerShown.value = token
                    NowPlaying.loadMusic()
                }
                // A voice item is clickable only when both the host callback and the item's chat
                // are present. Otherwise the pill is inert and gets no click semantics.
                openInChat != null && s.item.chat != null -> Modifier.clickable(onClickLabel = "Открыть чат") { openInChat(s.item.chat) }
                else -> Modifier
            }
            // The weight gives the pill all width left between the buttons. Clipping before the
            // click modifier keeps the press ripple inside the rounded corners.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .then(pillMods)
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // An error replaces the title line entirely and may wrap to two lines, while the
                // normal label is cut to one.
                val err = s.error
                if (err != null) {
                    AppText(
                        err,
                        color = MaterialTheme.colorScheme.error,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // Музыка: «Исполнитель - Название», голосовое: «Название время».
                    val who = if (isMusic) s.subtitle ?: "Неизвестен" else s.title
                    val what = if (isMusic) s.title else voiceWhen(s.item.at)
                    // Only the first part is bold: pop closes the SemiBold span before the
                    // separator and second part are appended.
                    val annotated = buildAnnotatedString {
                        pushStyle(SpanStyle(fontWeight = FontWeight.SemiBold))
                        append(who)
                        pop()
                        append(if (isMusic) " - " else " ")
                        append(what)
                    }
                    AppText(
                        annotated,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The speed chip appears only for voice items without an error. For music, speed is
            // reached through the full player instead.
            if (s.error == null && !isMusic) {
                SpeedChip(
                    speed = s.speed,
                    onCycle = NowPlaying::cycleSpeed,
                    onMore = { speedMenu = true },
                    color = primary,
                    modifier = Modifier.padding(horizontal = 2.dp),
                )
            }
            RoundIconButton(
                onClick = { NowPlaying.close() },
                label = "Закрыть плеер",
            ) { CloseGlyph() }
        }
        val progress = s.progress
        val dur = s.durationMs
        // Seeking needs a positive duration and no error. Unlike the full player, loading does not
        // disable it here.
        val seekable = s.durationMs > 0L && s.error == null
        // The callback turns a 0..1 fraction into milliseconds, so 0.25 of a 200000 ms item seeks
        // to 50000 ms.
        SeekArea(
            progress = progress,
            durationMs = dur,
            onSeek = { f -> NowPlaying.seekTo((f * s.durationMs).toLong()) },
            enabled = seekable,
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp),
        ) { p, dragging ->
            Box(
                modifier = Modifier.fillMaxWidth().height(10.dp),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // The live dragging flag is passed on here, whereas the full player always passes
                // true.
                SeekLine(p, primary, dragging = dragging)
            }
        }
    }
    // The sheet is composed outside the strip's Column, so it does not take part in the strip's
    // row layout.
    if (speedMenu) {
        SpeedSheet(s.speed, NowPlaying::setSpeed) { speedMenu = false }
    }
    // Полноэкранный плеер музыки — только для токена этого экземпляра.
    if (isPlayer && isMusic) {
        // The dismiss clears playerShown only if it still holds this token, so closing never wipes
        // a token that another strip wrote in the meantime.
        FullMusicPlayer {
            if (NowPlaying.playerShown.value === token) NowPlaying.playerShown.value = null
        }
    }
}

/** Полноэкранный плеер музыки в шите. Если музыка больше не играет, шит закрывается сам. */
@Composable
fun FullMusicPlayer(onDismiss: () -> Unit) {
    // This reads the shared state itself rather than taking it from the strip, so it notices the
    // moment playback stops or switches to a voice item.
    val state = NowPlaying.state.collectAsState().value
    // When no music is playing, dismissal is deferred through an effect rather than called during
    // composition, and nothing is drawn. The Unit key fires it once each time this branch is
    // entered.
    if (state == null || state.item.kind != PlayKind.Music) { LaunchedEffect(Unit) { onDismiss() }; return }
    AdaptiveSheet(onDismiss = onDismiss) {
        MusicPlayerContent(state, onDismiss)
    }
}

/** Действия над элементом; каждое сначала закрывает плеер. Без действий — «Показать в чате», если возможно. */
@Composable
internal fun itemActions(item: PlayItem, onDismiss: () -> Unit): () -> List<MessageAction> {
    // Both locals are read during composition, and the returned lambda builds the list only when
    // it is invoked.
    val playerActions = LocalPlayerActions.current
    val openInChat = LocalOpenPlayingChat.current
    // Keyed on every captured input, so a new provider, item, dismiss callback or chat opener
    // rebuilds the lambda instead of reusing stale captures.
    return remember(playerActions, item, onDismiss, openInChat) {
        {
            (playerActions?.invoke(item).orEmpty()).map { a ->
                MessageAction(a.label, a.icon, a.enabled, a.hint, { onDismiss(); a.onClick() }, a.danger)
            }.ifEmpty {
                // The fallback applies only when the provider is absent or returns nothing. It
                // yields an empty list unless both the item's chat and the chat opener exist.
                listOfNotNull(
                    item.chat?.let { chat ->
                        openInChat?.let { open -> MessageAction("Показать в чате", Icons.Rounded.ChatBubbleOutline, onClick = { onDismiss(); open(chat) }) }
                    },
                )
            }
        }
    }
}

/** Содержимое полноэкранного плеера музыки: очередь, текущий трек, перемотка и управление. */
@Composable
fun MusicPlayerContent(s: NowState, onDismiss: () -> Unit) {
    // The queue state supplies the items, loading flag, repeat mode, order, shuffle and queue
    // error used throughout this sheet.
    val q by NowPlaying.music.collectAsState()
    // This collection is passed unchanged to every queue row as known.
    val sheetHistory by NowPlaying.known.collectAsState()
    var qMenu by remember { mutableStateOf(false) }
    var sortMenu by remember { mutableStateOf(false) }
    var speedMenu by remember { mutableStateOf(false) }
    if (speedMenu) {
        SpeedSheet(s.speed, NowPlaying::setSpeed) { speedMenu = false }
    }
    val onSurface = MaterialTheme.colorScheme.onSurface
    val primary = MaterialTheme.colorScheme.primary
    // A null cover means the tags gave no image, and the title column then starts at the left
    // edge.
    val cover = rememberCover(s.tags)
    val item = s.item
    val actions = itemActions(item, onDismiss)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 720.dp)
            .semantics { contentDescription = "Полный плеер" },
    ) {
        if (q.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Twelve items while loading produce "Очередь · 12 · ищу в истории". The if expression is
        // the last operand, so it adds either the suffix or nothing.
        val queueLabel = "Очередь · " + q.items.size + if (q.loading) " · ищу в истории" else ""
        AppText(
            queueLabel,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        // A weight without fill lets the list shrink to its content yet take at most the space
        // left under the 720 dp cap, so the controls below stay on screen with a long queue.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false),
        ) {
            // Keys are item ids, so rows keep their identity when order or shuffle rearranges the
            // queue. Each row receives its index plus the whole list.
            items(q.items.size, key = { q.items[it].id }) { i ->
                musicQueueItem(i, q.items, onDismiss, state = s, known = sheetHistory)
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (cover != null) {
                    Image(
                        bitmap = cover, contentDescription = "Обложка",
                        modifier = Modifier.padding(end = 12.dp).size(56.dp).clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    AppText(
                        s.title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    AppText(
                        s.subtitle ?: "Неизвестен",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Unlike the strip, the full player always shows the speed chip, even when there
                // is an error.
                SpeedChip(
                    speed = s.speed,
                    onCycle = NowPlaying::cycleSpeed,
                    onMore = { speedMenu = true },
                    color = primary,
                    modifier = Modifier.padding(horizontal = 2.dp),
                )
                // Collapsing uses the same onDismiss as the sheet, which clears the strip's token.
                RoundIconButton(onClick = onDismiss, label = "Свернуть плеер") {
                    Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = null, tint = onSurface)
                }
            }
            val progressAuth = s.progress
            val duration = s.durationMs
            // Here seeking is also blocked while loading, in addition to needing a positive
            // duration and no error.
            SeekArea(
                progress = progressAuth,
                durationMs = duration,
                onSeek = { f -> NowPlaying.seekTo((f * s.durationMs).toLong()) },
                enabled = !s.loading && s.error == null && s.durationMs > 0L,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp),
            ) { displayFraction, _ ->
                Box(
                    modifier = Modifier.fillMaxWidth().height(36.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // This always passes dragging = true, unlike the strip, which forwards the
                    // live drag flag.
                    SeekLine(displayFraction, primary, dragging = true)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The left clock shows the current position and the right one shows the total
                // duration, pushed apart by SpaceBetween.
                AppText(
                    playClock(s.positionMs),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                AppText(
                    playClock(s.durationMs),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The when is exhaustive over the three repeat modes, so adding a mode makes this
                // fail to compile until it gets a label.
                val repeatLabel = when (q.repeat) {
                    MusicRepeat.Off -> "Без повтора"
                    MusicRepeat.All -> "Повторять всё"
                    MusicRepeat.One -> "Повторять трек"
                }
                Box(contentAlignment = Alignment.TopStart) {
                    // Нажатие переключает повтор по кругу, долгое нажатие или правый клик открывают порядок.
                    val repeatContentDesc = "Повтор: " + repeatLabel
                    // A tap cycles Off to All to One and back to Off. A long press and a secondary
                    // click both open the order menu.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .combinedClickable(
                                onClickLabel = repeatContentDesc,
                                onLongClickLabel = "Порядок и повтор",
                                onLongClick = { sortMenu = true },
                                onClick = {
                                    NowPlaying.setMusicRepeat(when (q.repeat) { MusicRepeat.Off -> MusicRepeat.All; MusicRepeat.All -> MusicRepeat.One; MusicRepeat.One -> MusicRepeat.Off })
                                },
                            )
                            .onSecondaryClick { sortMenu = true }
                            .semantics { contentDescription = repeatContentDesc },
                        contentAlignment = Alignment.Center,
                    ) {
                        // RepeatOne is shown only for One, and the icon is tinted primary whenever
                        // repeat is not Off.
                        Icon(
                            imageVector = if (q.repeat == MusicRepeat.One) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                            contentDescription = null,
                            tint = if (q.repeat == MusicRepeat.Off) MaterialTheme.colorScheme.onSurfaceVariant else primary,
                        )
                    }
                    // Placing the menu inside the same Box anchors the dropdown to the repeat
                    // button.
                    if (sortMenu) {
                        OrderMenu(q, { sortMenu = false })
                    }
                }
                // Previous is disabled only while loading, while Next also needs s.hasNext.
                RoundIconButton(onClick = { NowPlaying.previous() }, label = "Предыдущий трек", enabled = !s.loading) {
                    Icon(Icons.Rounded.SkipPrevious, contentDescription = null, modifier = Modifier.size(30.dp), tint = onSurface)
                }
                RoundIconButton(
                    onClick = { if (s.playing) NowPlaying.pause() else NowPlaying.resume() },
                    label = if (s.playing) "Пауза" else "Слушать",
                ) { PlayGlyph(s.playing, s.loading, onSurface, 40.dp) }
                RoundIconButton(onClick = { NowPlaying.next() }, label = "Следующий трек", enabled = s.hasNext && !s.loading) {
                    Icon(Icons.Rounded.SkipNext, contentDescription = null, modifier = Modifier.size(30.dp), tint = onSurface)
                }
                Box(contentAlignment = Alignment.TopStart) {
                    RoundIconButton(onClick = { qMenu = true }, label = "Ещё") {
                        Icon(Icons.Rounded.MoreVert, contentDescription = null, tint = onSurface)
                    }
                    // The overflow menu shows the item actions first, then a divider, then the
                    // same order and shuffle entries as the repeat button's menu.
                    MessageActionsMenu(qMenu, { qMenu = false }, actions) {
                        HorizontalDivider()
                        OrderItems(q, { qMenu = false })
                    }
                }
            }
            // Ошибка воспроизведения трека — повтор воспроизведения.
            s.error?.let { err ->
                Notice(err, true, "Повторить", onNote = NowPlaying::resume)
            }
            // Ошибка загрузки очереди — повтор загрузки.
            q.error?.let { err ->
                Notice(err, true, "Повторить загрузку", onNote = NowPlaying::loadMusic)
            }
        }
    }
}

/** Меню порядка очереди. */
@Composable
private fun OrderMenu(state: MusicQueueState, onDismiss: () -> Unit) {
    // The menu is always expanded. Whether it shows at all is decided by the caller's sortMenu
    // check.
    DropdownMenu(expanded = true, onDismissRequest = onDismiss) { OrderItems(state, onDismiss) }
}

/** Пункты порядка и перемешивания; выбор применяет режим и закрывает меню. */
@Composable
private fun OrderItems(state: MusicQueueState, onDismiss: () -> Unit) {
    // One item is built per MusicOrder entry. NewestFirst is labelled "Сначала новые" and every
    // other entry "Сначала старые", with a check mark on the current order.
    MusicOrder.entries.forEach { order ->
        DropdownMenuItem(
            text = { AppText(if (order == MusicOrder.NewestFirst) "Сначала новые" else "Сначала старые") },
            onClick = { NowPlaying.setMusicOrder(order); onDismiss() },
            trailingIcon = { if (state.order == order) Icon(Icons.Rounded.Check, contentDescription = null) },
        )
    }
    // Shuffle is set to the opposite of the value shown when the menu was drawn, and then the menu
    // closes.
    DropdownMenuItem(
        text = { AppText("Перемешать") },
        onClick = { NowPlaying.setMusicShuffle(!state.shuffle); onDismiss() },
        trailingIcon = { if (state.shuffle) Icon(Icons.Rounded.Check, contentDescription = null) },
    )
}
