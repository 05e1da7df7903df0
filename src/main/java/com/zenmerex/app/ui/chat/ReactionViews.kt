/*
 * Renders message reactions in Compose: a strip of animated chips under a bubble, a bottom sheet
 * listing who reacted, and the message menu's reaction picker. ReactionStrip groups reactions by
 * emoji and, on a long tap or on a tap without onPick, opens ReactorsSheet with all reactions.
 * ReactionMenu puts ReactionPicker above or below the menu items, and after the "more" button is
 * pressed it replaces the whole menu with AllReactions, a full emoji panel. Inside the picker,
 * choosing an emoji calls onDone first and then pick.pick, and choosing the already chosen emoji
 * passes null. authorOf gives every label and avatar the same reactor name.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.sideways
import com.zenmerex.app.ui.emoji.EmojiPanel
import com.zenmerex.app.ui.emoji.rememberEmojiKeyboardState
import com.zenmerex.app.ui.people.MyAvatar
import com.zenmerex.app.ui.people.PersonAvatar
import com.zenmerex.app.ui.people.PersonLine
import kotlinx.coroutines.delay

/** Чипы реакций под пузырём: эмодзи + число реагировавших. Тап ставит/снимает свою;
 *  [fresh] по ключу реакции говорит, что чип новый, — он появляется с анимацией.
 *  Если у эмодзи ≤3 реакций и [withFaces] — рядом стопкой аватарки реактеров.
 *  Без [onPick] тап открывает список реактеров; долгий тап открывает его всегда. */
@Composable
fun ReactionStrip(
    reactions: List<Reaction>,
    alignEnd: Boolean,
    agentName: String,
    onPick: ((String?) -> Unit)?,
    fresh: @Composable (fp: String) -> Boolean,
    modifier: Modifier = Modifier,
    withFaces: Boolean = false,
) {
    // An empty list renders nothing, not even the padded FlowRow.
    if (reactions.isEmpty()) return
    // groupBy keeps emojis in order of first appearance, so chip order follows the reaction list,
    // and each group keeps its reactions in list order.
    val byEmoji = reactions.groupBy { it.emoji }
    // One flag for the whole strip: every chip opens the same sheet.
    var showMembers by remember { mutableStateOf(false) }
    FlowRow(
        modifier = modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, if (alignEnd) Alignment.End else Alignment.Start),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        byEmoji.forEach { (emoji, list) ->
            val mine = list.any { it.mine }
            // The newest reaction's key identifies the chip, so when a new reaction joins an
            // existing emoji, fp changes, the Animatable and the effect restart, and fresh is
            // asked about that newest key.
            val fp = list.last().key
            val isFresh = fresh(fp)
            // A fresh chip starts at scale 0 so its first frame is invisible; a non-fresh chip
            // starts at 1 and the effect below does nothing.
            val scale = remember(fp) { Animatable(if (isFresh) 0f else 1f) }
            LaunchedEffect(fp) {
                if (isFresh) scale.animateTo(1f, keyframes {
                    durationMillis = 300
                    // Overshoot bounce: 0 to 1.16 by 175 ms, down to 0.94 at 245 ms, settling at 1
                    // at 300 ms; alpha is clamped because the scale goes above 1.
                    0f at 0 using LinearEasing; 1.16f at 175 using FastOutSlowInEasing; 0.94f at 245 using LinearEasing; 1f at 300
                })
            }
            // Used only for the chip's content description, e.g. "👍 — вы, Анна".
            val names = list.joinToString(", ") { authorOf(it, agentName) }
            // With onPick, a tap on a chip that holds your reaction sends null (remove), otherwise
            // it sends the emoji; without onPick the tap opens the sheet and has no click label. A
            // long tap always opens the sheet.
            Surface(
                modifier = Modifier.graphicsLayer { scaleX = scale.value; scaleY = scale.value; alpha = scale.value.coerceIn(0f, 1f) }
                    .clip(RoundedCornerShape(50))
                    .combinedClickable(
                        onClickLabel = if (onPick == null) null else if (mine) "Убрать реакцию" else "Поставить $emoji",
                        onLongClickLabel = "Кто отреагировал",
                        onLongClick = { showMembers = true },
                    ) { if (onPick != null) onPick(if (mine) null else emoji) else { showMembers = true } }
                    .semantics { contentDescription = "$emoji — $names" },
                shape = RoundedCornerShape(50),
                color = if (mine) mineTint() else MaterialTheme.colorScheme.surfaceContainerHigh,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ) {
                Row(Modifier.sizeIn(minHeight = 30.dp).padding(horizontal = 9.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    AppText(emoji, fontSize = 17.sp)
                    // With faces on and at most three reactions, avatars replace the count; each
                    // overlaps the previous by 5 dp, so the third moves 10 dp left. Offset does
                    // not change measured size, so the row keeps the width of the unshifted
                    // avatars.
                    if (withFaces && list.size <= 3) {
                        Spacer(Modifier.width(5.dp))
                        list.forEachIndexed { i, r ->
                            Box(modifier = Modifier.offset(x = (-5 * i).dp)) { ReactorFace(r, agentName, 20.dp) }
                        }
                    } else if (list.size > 1) {
                        // A single reaction without faces shows only the emoji; the count appears
                        // from two reactions up.
                        Spacer(Modifier.width(4.dp))
                        AppText("${list.size}", style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
    if (showMembers) {
        // The sheet receives every reaction of the message, not just the tapped chip's emoji, and
        // closing it clears the flag.
        ReactorsSheet(reactions, agentName) { showMembers = false }
    }
}

/** Фон своей реакции: primary с прозрачностью поверх surface. */
@Composable private fun mineTint() = MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)
    .compositeOver(MaterialTheme.colorScheme.surface)

/** Лицо реактера: своя аватарка для своей реакции, иначе аватарка по имени автора. */
@Composable
private fun ReactorFace(r: Reaction, agentName: String, dp: Dp) {
    // PersonAvatar gets the display label from authorOf together with the raw by value.
    if (r.mine) MyAvatar(dp) else PersonAvatar(authorOf(r, agentName), r.by, dp)
}

/** Подпись реактера: свои — «вы», агент — [agentName], иначе имя или «собеседник». */
private fun authorOf(r: Reaction, agentName: String): String = when {
    // Checked before by, so your own reaction is labelled "вы" whatever its by field holds.
    r.mine -> "вы"
    // Only the literal by value "agent" maps to agentName; other reactions use their name, or
    // «собеседник» when it is null.
    r.by == "agent" -> agentName
    else -> r.name ?: "собеседник"
}

/** Список реактеров в шите: вкладки-чипы по эмодзи сверху (если эмодзи больше одного), список ниже. */
@Composable
fun ReactorsSheet(reactions: List<Reaction>, agentName: String, onDismiss: () -> Unit) {
    // null means the "All" tab.
    var tab by remember { mutableStateOf<String?>(null) }
    val byEmoji = reactions.groupBy { it.emoji }
    // A selected emoji that no longer has reactions, or a list down to one emoji, falls back to
    // null, so the list never filters to an empty group. For example, if 👍 is selected and the
    // last 👍 is removed, all reactions show again.
    val sel = tab?.takeIf { byEmoji.containsKey(it) && byEmoji.size > 1 }
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(Modifier.heightIn(max = 640.dp)) {
            // The header counts all reactions whatever tab is selected; ruPlural gets the count
            // and three word forms.
            AppText("${reactions.size} ${ruPlural(reactions.size, "реакция", "реакции", "реакций")}",
                Modifier.padding(horizontal = 20.dp, vertical = 12.dp), style = MaterialTheme.typography.titleMedium)
            if (byEmoji.size > 1) {
                // Tabs appear only when there are at least two emojis, since a single tab would
                // show the same list as "All".
                Row(Modifier.fillMaxWidth().sideways(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppChip(sel == null, { tab = null }) { AppText("Все · ${reactions.size}") }
                    for ((emoji, list) in byEmoji) {
                        AppChip(sel == emoji, { tab = emoji }) { AppText("$emoji ${list.size}") }
                    }
                }
            }
            // weight with fill = false lets the list shrink to its content but scroll once the
            // header, tabs and rows exceed the 640 dp cap.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                for (r in reactions.filter { sel == null || it.emoji == sel }) {
                    val name = authorOf(r, agentName).replaceFirstChar { it.uppercase() }
                    PersonLine(name, r.by, null, trailing = if (r.mine) { {} } else null) {
                        AppText(r.emoji, fontSize = 22.sp)
                    }
                }
                // Bottom gap sits inside the scroll, so it is reached only at the end of the list.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/** Меню сообщения: ряд реакций сверху или снизу ([emojiLast]), отделённый [divider], и пункты [items].
 *  Кнопка «ещё» в ряду открывает все эмодзи вместо меню. */
@Composable
fun ReactionMenu(pick: ReactionPick?, onDone: () -> Unit, modifier: Modifier = Modifier,
                 emojiLast: Boolean = false, divider: @Composable () -> Unit = {}, items: @Composable () -> Unit) {
    // Stays true until ReactionMenu leaves composition; there is no way back from the full panel.
    var showAll by remember { mutableStateOf(false) }
    // Returns before the Column, so the panel replaces the items too; without a pick the flag is
    // ignored.
    if (pick != null && showAll) { AllReactions(pick, onDone); return }
    Column(modifier) {
        if (pick != null && !emojiLast) { ReactionPicker(pick, onDone, onMore = { showAll = true }); divider() }
        items()
        // emojiLast is passed on, so the picker's own order also flips and the quick row ends up
        // at the very bottom.
        if (pick != null && emojiLast) { divider(); ReactionPicker(pick, onDone, emojiLast = true, onMore = { showAll = true }) }
    }
}

/**
 * Full emoji panel shown in place of the menu, sized to fit the window.
 */
@Composable
private fun AllReactions(pick: ReactionPick, onDone: () -> Unit) {
    val fallback = rememberEmojiKeyboardState(null)
    // The pick's own keyboard state wins; the fallback is remembered on every call anyway, so call
    // order stays the same.
    val emoji = pick.emoji ?: fallback
    // Не шире ALL_WIDTH и окна без 32.dp, но не уже 240.dp.
    val screen = with(LocalDensity.current) { LocalWindowInfo.current.containerSize.width.toDp() }
    // Window 300 dp gives min(352, 268) = 268 dp; window 250 dp gives 218, raised to 240 dp; a
    // width of zero gives 352 dp.
    val width = if (screen > 0.dp) minOf(ALL_WIDTH, screen - 32.dp).coerceAtLeast(240.dp) else ALL_WIDTH
    // The menu closes before the pick; choosing the emoji that is already chosen sends null and
    // removes it.
    EmojiPanel(emoji, { e -> onDone(); pick.pick(if (e == pick.chosen) null else e) }, null,
        Modifier.size(width, ALL_HEIGHT).testTag("reactions-all"), 40.dp, Color.Transparent)
}

/**
 * Fixed panel size; the width is only an upper bound, see AllReactions.
 */
private val ALL_WIDTH = 352.dp
private val ALL_HEIGHT = 380.dp

/** Ряд быстрых реакций со строками читателей и реактеров. */
@Composable
fun ReactionPicker(pick: ReactionPick, onDone: () -> Unit, modifier: Modifier = Modifier, emojiLast: Boolean = false, onMore: (() -> Unit)? = null) {
    // Default order is quick row, readers, reactors; with emojiLast it is readers, reactors, quick
    // row.
    Column {
        if (!emojiLast) ReactionsRow(pick, onDone, modifier, onMore = onMore)
        // The readers line is optional; a tap closes the menu, then opens the readers list.
        pick.readers?.let { line ->
            Row(Modifier.fillMaxWidth().clickable(onClickLabel = "Кто прочитал") { onDone(); line.onOpen() }.padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                AppText("👁 Прочитали: ${line.count}", Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.width(10.dp))
                // At most three faces, each shifted 6 dp further left; each face pair is
                // destructured as (by, who) and passed to PersonAvatar as who, by.
                line.faces.take(3).forEachIndexed { i, (by, who) ->
                    Box(modifier = Modifier.offset(x = (-6 * i).dp)) { PersonAvatar(who, by, 20.dp) }
                }
            }
        }
        // Skipped when there is no reactors line or its list is empty.
        pick.reactors?.takeIf { it.list.isNotEmpty() }?.let { ReactorsRow(it, onDone) }
        if (emojiLast) ReactionsRow(pick, onDone, modifier, onMore = onMore)
    }
}

/** Строка реактеров: «эмодзи Имя» для одной реакции, иначе эмодзи и число реакций; рядом до трёх лиц.
 *  Тап открывает список. */
@Composable
private fun ReactorsRow(line: ReactorsLine, onDone: () -> Unit) {
    // Non-null only when there is exactly one reaction.
    val one = line.list.singleOrNull()
    val text = if (one != null) {
        val author = authorOf(one, line.agentName)
            .replaceFirstChar { it.uppercase() }
        "${one.emoji} $author"
    } else {
        // Up to three distinct emojis in first-seen order: 👍, 👍, ❤️, 😂, 🔥 gives "👍❤️😂 5" plus the
        // plural word.
        val emojis = line.list.map { it.emoji }.distinct().take(3).joinToString("")
        "$emojis ${line.list.size} ${ruPlural(line.list.size, "реакция", "реакции", "реакций")}"
    }
    Row(Modifier.fillMaxWidth()
        .clickable(onClickLabel = "Кто отреагировал") { onDone(); line.onOpen() }
        .padding(horizontal = 14.dp, vertical = 8.dp)
        .semantics { contentDescription = "Реакции: " + line.list.joinToString(", ") { "${it.emoji} — ${authorOf(it, line.agentName)}" } },
        verticalAlignment = Alignment.CenterVertically) {
        AppText(text, Modifier.weight(1f, fill = false), style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(Modifier.width(10.dp))
        // One face per distinct by value, so several reactions from the same author show one
        // avatar.
        line.list.distinctBy { it.by }.take(3).forEachIndexed { i, r ->
            Box(modifier = Modifier.offset(x = (-6 * i).dp)) { ReactorFace(r, line.agentName, 20.dp) }
        }
    }
}

/** Быстрые реакции (выбранная, если её нет среди быстрых, — первой) и кнопка всех эмодзи. */
@Composable
private fun ReactionsRow(pick: ReactionPick, onDone: () -> Unit, modifier: Modifier, onMore: (() -> Unit)?) {
    val chosen = pick.chosen
    // A chosen emoji outside QUICK is put first so it is visible and highlighted: chosen 🎉 gives
    // [🎉] + QUICK, while null or a quick emoji leaves QUICK as is.
    val quick = listOfNotNull(if (chosen == null || chosen in Reactions.QUICK) null else chosen) + Reactions.QUICK
    Row(modifier.padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight with fill = false lets the emojis scroll sideways without pushing the "more"
        // button out of the row.
        Row(Modifier.weight(1f, fill = false).sideways(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            quick.forEachIndexed { index, emoji ->
                val mine = emoji == pick.chosen
                // Keyed by position only, so each slot animates once, when it enters composition.
                val shown = remember { Animatable(0f) }
                // Появляются по очереди, с шагом 25 мс.
                LaunchedEffect(Unit) {
                    // Slot 4 waits 100 ms, then grows over 160 ms from scale 0.6 and alpha 0 to
                    // full size.
                    delay(index * 25L)
                    shown.animateTo(1f, tween(160))
                }
                // 44 dp is the touch target; the tint fills the circle only for the chosen emoji.
                Box(Modifier.size(44.dp)
                    .graphicsLayer { scaleX = 0.6f + 0.4f * shown.value; scaleY = 0.6f + 0.4f * shown.value; alpha = shown.value }
                    .clip(CircleShape).background(if (mine) mineTint() else Color.Transparent)
                    .clickable(onClickLabel = if (mine) "Убрать реакцию" else "Поставить $emoji") { onDone(); pick.pick(if (mine) null else emoji) }
                    .semantics { contentDescription = emoji },
                    contentAlignment = Alignment.Center) { AppText(emoji, fontSize = 22.sp) }
            }
        }
        onMore?.let {
            // Shown only when onMore is given; a 44 dp slot matching the emoji cells holds a
            // smaller 32 dp button.
            Box(Modifier.padding(start = 2.dp).size(44.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.size(32.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceContainerHighest)
                    .clickable(onClickLabel = "Все эмодзи", onClick = it)
                    .semantics { contentDescription = "Все эмодзи" }, contentAlignment = Alignment.Center) {
                    Icon(Icons.Outlined.ExpandMore, null, Modifier.size(22.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
