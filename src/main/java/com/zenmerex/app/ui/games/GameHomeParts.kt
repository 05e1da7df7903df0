/*
 * Builds the home-screen pieces for games: cards for live games, rows for finished ones, and
 * per-opponent score rows. Each item is a Going, either a Board or a Table; wordsOf and pastWords
 * first reduce it to plain text fields and a chip tone, and HomeGoingCard and PastGameRow then lay
 * that text out next to a thumbnail from GoingThumb or PastThumb. The result words that pastWords
 * builds are mapped back to chip colours by toneOf, so the two must stay in step. scoresOf folds
 * the past list into ScoreLine entries that ScoreRow shows. The date, age and count helpers
 * produce Russian text with plural forms.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameScore
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.tapClickable
import com.zenmerex.app.ui.games.tables.CardFace
import com.zenmerex.app.ui.games.tables.DeckArt
import com.zenmerex.app.ui.games.tables.Felt
import com.zenmerex.app.ui.games.tables.SeatFaceDisc
import com.zenmerex.app.ui.games.tables.TableCard
import com.zenmerex.app.ui.games.tables.feltLight
import com.zenmerex.app.ui.games.tables.textOf
import com.zenmerex.app.ui.theme.LocalAppTokens

import java.time.Instant
import java.time.ZoneId

import kotlinx.serialization.json.JsonObject

/** Чип статуса живой партии или результата прошлой. */
@Composable
fun GameChip(text: String, tone: ChipTone, modifier: Modifier = Modifier) {
    // Tokens may be absent, so the success and danger colours fall back to fixed values.
    val t = LocalAppTokens.current
    // Light or dark is judged from the background's luminance, not from a theme flag, so it
    // follows whatever colour scheme is in effect.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val ok = t?.success ?: Color(0xFF2FB463)
    val bad = t?.danger ?: Color(0xFFE5484D)
    // Win and Loss tint the background with their own colour at low alpha. Draw uses neutral
    // surface colours. Wait keeps one amber background but picks a different text colour on light
    // backgrounds.
    val (bg, fg) = when (tone) {
        ChipTone.Win -> ok.copy(alpha = 0.16f) to ok
        ChipTone.Loss -> bad.copy(alpha = 0.14f) to bad
        ChipTone.Draw -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.09f) to
            MaterialTheme.colorScheme.onSurfaceVariant
        ChipTone.Wait -> Color(0xFFF2C14E).copy(alpha = 0.22f) to
            Color(if (dark) 0xFFF2C14E else 0xFFA87405)
    }
    // A 26 dp height with 13 dp corners, half the height, gives a pill shape whatever the text
    // width.
    Box(
        modifier = modifier
            .height(26.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(bg)
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Text stays on one line and shrinks in 0.25 sp steps from 12.5 sp down to 10 sp before it
        // can overflow, so long statuses still fit the pill.
        AppText(
            text,
            color = fg,
            autoSize = TextAutoSize.StepBased(minFontSize = 10.sp, maxFontSize = 12.5.sp, stepSize = 0.25.sp),
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Тон чипа по слову результата прошлой партии. */
fun toneOf(word: String) = when (word) {
    "Победа", "Не дурак" -> ChipTone.Win
    "Поражение" -> ChipTone.Loss
    else -> if (word.startsWith("Дурак — ")) ChipTone.Win
        else if (word.startsWith("Дурак")) ChipTone.Loss else ChipTone.Draw
}

/**
 * Когда сыграна партия: сегодня — «сегодня, 18:42», вчера — «вчера», раньше —
 * «12 мая».
 */
fun pastDay(at: Long, now: Long = System.currentTimeMillis()): String {
    // Both instants are placed in the device's current time zone, so "today" and "yesterday"
    // follow local calendar days.
    val zone = ZoneId.systemDefault()
    val d = Instant.ofEpochMilli(at).atZone(zone)
    // Comparing LocalDate values means an event at 23:59 yesterday is "вчера" even if it was a
    // minute ago.
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val day = d.toLocalDate()
    // For example, a game played today at 9:05 gives "сегодня, 09:05", because padStart zero-fills
    // the hour and the minute to two digits.
    return when (day) {
        today -> "сегодня, " +
            d.hour.toString().padStart(2, '0') + ":" +
            d.minute.toString().padStart(2, '0')
        // Anything older falls to day and month, such as "12 мая", and the year is never shown.
        today.minusDays(1) -> "вчера"
        else -> "${d.dayOfMonth} " + MONTHS[d.monthValue - 1]
    }
}

/**
 * Genitive month names, indexed by monthValue - 1, so month 1..12 maps to 0..11.
 */
private val MONTHS = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

/** Сводка живой партии для карточки: название, соперник, лицо, статус и тон чипа. */
@Composable
private fun wordsOf(g: Going, settings: JsonObject?, now: Long): GoingWords = when (g) {
    is Going.Board -> {
        // Board games take their title from the game kind and the opponent's first name straight
        // from the view.
        val v = g.v
        val title = v.game.kind.title
        val who = Delegations.firstName(v.opponentName)
        // The face is a lambda so the caller chooses the size, and the disc can show the thinking
        // state.
        val face: @Composable (Dp) -> Unit =
            { d -> OpponentFace(v, settings, d, v.thinking) }
        // The first match wins: a draw offer outranks my turn, which outranks the opponent
        // thinking. Otherwise the text says whose move it is.
        val status = when {
            v.drawToMe -> "Предлагает ничью"
            v.myTurn -> "Ваш ход"
            v.thinking -> "Думает…"
            else -> "Ход ${Delegations.genitive(Delegations.firstName(v.opponentName))}"
        }
        // The yellow Wait tone is used only when the user has something to answer: their move or a
        // draw offer.
        val tone = if (v.myTurn || v.drawToMe) ChipTone.Wait else ChipTone.Draw
        GoingWords(title, who, face, status, tone)
    }
    is Going.Table -> {
        val v = g.v
        val title = v.kind.title
        // The first pending seat that carries an invited id counts as an open invitation and
        // drives both the name and the face.
        val inviting = v.table.seats.firstOrNull { it.pending && it.invited != null }
        val rival = v.opponent
        // Name priority: the invitee, then everyone else at tables for more than two, then the
        // single rival, otherwise empty.
        val who = when {
            // Приглашённый — по имени; стол на троих и больше — все соперники через запятую.
            inviting != null -> Delegations.firstName(inviting.name ?: "друг")
            // At a table of four, the three other players' first names are joined with commas.
            v.n > 2 -> v.others.joinToString(", ") { Delegations.firstName(v.nameOf(it)) }
            rival != null -> Delegations.firstName(v.nameOf(rival))
            else -> ""
        }
        // Status priority follows the table's phase: waiting for an invitee, waiting for seats, my
        // turn, dealing, someone else's turn.
        val status = when {
            v.waiting && inviting != null -> {
                val name = Delegations.genitive(Delegations.firstName(inviting.name ?: "друга"))
                // Age counts from the last reminder if there was one, else from the invitation,
                // else zero. Minutes are floored with a minimum of 1: 150 000 ms shows "2 мин",
                // and 30 s shows "1 мин".
                val since = inviting.remindedAt ?: inviting.invitedAt ?: now
                "Ждём $name · ${((now - since) / 60_000L).coerceAtLeast(1)} мин"
            }
            // For example "Ждём игроков · 2 из 4" when two of four seats are taken.
            v.waiting -> "Ждём игроков · ${v.seatedCount} из ${v.n}"
            v.myTurn -> "Ваш ход"
            v.dealing -> "Раздаём"
            // The age suffix appears only once now minus waitingSince reaches one hour (3 600 000
            // ms). Two hours gives "Ход <name> · 2 ч", and 40 minutes shows no suffix.
            v.turn != null ->
                "Ход " + Delegations.genitive(Delegations.firstName(v.nameOf(v.turn!!))) +
                    (with(now - v.table.waitingSince) { if (this < 3_600_000) null else this }
                        ?.let { " · ${agoWords(it)}" } ?: "")
            else -> ""
        }
        // The invitee's disc takes precedence over the rival's. With neither, the lambda draws
        // nothing.
        val face: @Composable (Dp) -> Unit = { d ->
            when {
                // Приглашённый ещё не сел — его диск; иначе — соперник.
                inviting != null -> SeatFaceDisc(
                    inviting.name ?: "",
                    null,
                    true,
                    d,
                    id = inviting.invited,
                )
                rival != null -> {
                    // A custom avatar is looked up only when the rival seat has an assistant key.
                    // People pass null.
                    val typeOf = v.assistantOf(rival)?.let { Assistants.avatarByKey(settings, it) }
                    SeatFaceDisc(
                        v.nameOf(rival),
                        typeOf,
                        v.seat(rival).human,
                        d,
                        id = v.seat(rival).person,
                    )
                }
            }
        }
        // Ожидание и свой ход — жёлтый чип, остальное — нейтральный.
        val tone = if (v.waiting || v.myTurn) ChipTone.Wait else ChipTone.Draw
        // Waiting or my turn yields Wait, everything else is neutral, so dealing and other
        // players' turns stay grey.
        GoingWords(title, who, face, status, tone)
    }
}

/** «18 мин» / «3 ч» / «2 дня». */
private fun agoWords(ms: Long): String {
    // Milliseconds are floored to whole minutes with a minimum of 1, then bucketed. 59 minutes
    // gives "59 мин".
    val min = (ms / 60_000L).coerceAtLeast(1)
    return when {
        min < 60 -> "$min мин"
        // Hours are floored, so 90 minutes is "1 ч". From 1440 minutes days are used: 3000 minutes
        // gives 2 days, worded by ruPlural.
        min < 24 * 60 -> "${min / 60} ч"
        else -> (min / (24 * 60)).toInt().let { "$it " + ruPlural(it, "день", "дня", "дней") }
    }
}

/**
 * Live-game card: thumbnail, face with title and opponent, status chip, and for the host's
 * gathering table an optional cancel link.
 */
@Composable
fun HomeGoingCard(
    g: Going,
    settings: JsonObject?,
    onCancel: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The clock is read during composition, so the minute and hour figures only move when the card
    // recomposes.
    val w = wordsOf(g, settings, System.currentTimeMillis())
    // The fixed 176 dp width keeps cards in a horizontal list uniform. The merged description lets
    // a screen reader read title, opponent and status as one phrase.
    CardSurface(
        modifier = Modifier
            .width(176.dp)
            // Карточка — единый узел доступности: голос читает сводку одной фразой.
            .semantics { contentDescription = "${w.title}, ${w.who}: ${w.status}" },
        shape = RoundedCornerShape(22.dp),
        onClick = onClick,
    ) {
        // Отменить можно только свой стол, пока он собирается и не закрыт.
        val own = (g as? Going.Table)?.v?.takeIf {
            // Only a table that is still waiting, is hosted by this user and is not closed
            // qualifies. Board games always give null.
            it.waiting && it.isHost && !it.table.closed
        }
        Column(Modifier.padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 12.dp)) {
            // The thumbnail fills the card width at a fixed 92 dp height.
            GoingThumb(g, settings, Modifier.fillMaxWidth().height(92.dp))
            Row(
                Modifier.padding(start = 2.dp, top = 9.dp, end = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The face lambda from wordsOf is invoked here at 26 dp.
                w.face(26.dp)
                Column {
                    AppText(
                        w.title, fontSize = 15.sp, lineHeight = 18.sp, fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                    AppText(
                        w.who, color = textOf(0.5f), fontSize = 12.5.sp, lineHeight = 15.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
            }
            // The chip takes both text and tone from wordsOf, so status and colour always come
            // from the same branch.
            GameChip(w.status, w.tone, Modifier.padding(start = 2.dp, top = 8.dp))
            // Отмена прямо с карточки, без открытия стола.
            if (onCancel != null && own != null) {
                // The link shows only when a cancel handler is given and the table qualifies. It
                // has its own click target and accessibility label, separate from the card's
                // onClick.
                AppText(
                    "Отменить стол",
                    modifier = Modifier
                        .padding(start = 2.dp, top = 6.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .tapClickable(onClickLabel = "Отменить стол", onClick = onCancel),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** Зелёный мини-стол под превью. */
@Composable
fun MiniFelt(modifier: Modifier, dim: Boolean = false, content: @Composable BoxScope.() -> Unit) {
    // The clip comes before drawBehind, so the felt lighting is cut to the rounded corners.
    Box(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .drawBehind {
                // Green felt lighting is drawn over the whole box with fixed centre and radius
                // parameters.
                feltLight(Felt.Green, Rect(Offset.Zero, size), cx = 0.45f, cy = 0.72f, rx = 0.62f)
            }
            .then(if (dim) Modifier.alpha(0.8f) else Modifier),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** Превью партии на карточке главной: доска с последним ходом или карты стола. */
@Composable
fun GoingThumb(g: Going, settings: JsonObject?, modifier: Modifier) {
    // Board games show the current position. Tables show either a board or a pair of cards,
    // depending on the rules kind.
    when (g) {
        is Going.Board -> {
            // The position is the replay's last board, and marks highlight the last played move's
            // from and to squares. With no moves there are no marks.
            MiniFelt(modifier) {
                FramedBoard(
                    g.v.replay.last.board, g.v.draughts,
                    Modifier.size(78.dp), 3.dp,
                    marks = BoardMarks(g.v.replay.played.lastOrNull()?.let { listOf(it.from, it.to) }.orEmpty()),
                )
            }
        }
        is Going.Table -> {
            val v = g.v
            val inviting = v.table.seats.firstOrNull { it.pending && it.invited != null }
            // A table that is still gathering players is dimmed as a whole.
            MiniFelt(modifier, dim = v.waiting) {
                // Board-kind tables rebuild a game view from the table so the thumbnail can show
                // the live position.
                if (v.kind.board) {
                    // Пока стол собирается, позицию не строим — показываем начальную расстановку.
                    val view = remember(v.table) {
                        // While waiting, no view is built. Otherwise seat index 1 views from Black
                        // and any other seat, or none, from White.
                        if (v.waiting) null
                        else g.v.table.asBoardGame()?.let { GameView(it, if (g.v.me == 1) Side.Black else Side.White) }
                    }
                    // Without a view, or if the table can't become a board game, the standard
                    // start position for chess or draughts is shown.
                    val position = view?.replay?.last?.board
                        ?: if (g.v.kind == TableRules.Kind.Chess) BoardPictures.chessStart
                        else BoardPictures.draughtsStart
                    // A waiting board gets 0.55 alpha, applied on top of MiniFelt's 0.8 dim.
                    FramedBoard(
                        position, g.v.kind == TableRules.Kind.Draughts,
                        Modifier.size(78.dp).alpha(if (g.v.waiting) 0.55f else 1f),
                        3.dp,
                        marks = BoardMarks(view?.replay?.played?.lastOrNull()?.let { listOf(it.from, it.to) }.orEmpty()),
                    )
                    // Пунктирный кружок с приглашённым — ждём его ответа.
                    if (inviting != null) Box(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = 8.dp, bottom = 6.dp)
                            .size(30.dp)
                            .drawBehind {
                                // A 2 dp white ring with 4 dp dashes and 3 dp gaps surrounds the
                                // invitee's faded disc in the bottom-right corner.
                                drawCircle(
                                    Color.White.copy(alpha = 0.8f),
                                    style = Stroke(
                                        width = 2.dp.toPx(),
                                        pathEffect = PathEffect.dashPathEffect(
                                            floatArrayOf(4.dp.toPx(), 3.dp.toPx())
                                        ),
                                    ),
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) { Box(Modifier.alpha(0.6f)) { SeatFaceDisc(inviting.name ?: "", null, true, 26.dp, id = inviting.invited) } }
                }
                else if (g.v.kind == TableRules.Kind.TwentyOne) Box(Modifier.size(76.dp, 60.dp)) {
                    // Своя последняя карта и боковая «+3».
                    val face = g.v.me?.let { g.v.row(it) }.orEmpty().lastOrNull { it.main != null }?.main ?: 7
                    // The two cards are offset and tilted −6° and +6° so they overlap like a small
                    // fan.
                    TableCard(CardFace.Main(face), 34.dp,
                        Modifier.offset(4.dp, 6.dp).graphicsLayer { rotationZ = -6f })
                    TableCard(CardFace.Side("+3", DeckArt.Night), 34.dp,
                        Modifier.offset(36.dp, 6.dp).graphicsLayer { rotationZ = 6f })
                } else Box(Modifier.size(76.dp, 60.dp)) {
                    // Each pair contributes its a and d cards when present, and the first two are
                    // kept. An empty table shows "AS" and "KH".
                    val roofs = g.v.pairs.flatMap { listOfNotNull(it.a, it.d) }
                        .take(2).ifEmpty { listOf("AS", "KH") }
                    // Card i sits at 4 + 32·i dp, so 4 dp and 36 dp, matching the 21-point layout
                    // above.
                    roofs.forEachIndexed { i, code ->
                        // Первая карта — ночной колодой, вторая — классической.
                        val back = if (i == 0) DeckArt.Night else DeckArt.Classic
                        TableCard(CardFace.Play(code, back), 34.dp,
                            Modifier.offset((4 + i * 32).dp, 6.dp)
                                .graphicsLayer { rotationZ = if (i == 0) -6f else 6f })
                    }
                }
            }
        }
    }
}

/** Маленькое превью прошлой партии. */
@Composable
private fun PastThumb(g: Going) {
    // Past thumbnails are a fixed 44 dp square with 12 dp corners.
    val size = 44.dp
    when (g) {
        is Going.Board -> {
            // Frame padding is 0 here because the board is clipped directly to the rounded square.
            FramedBoard(
                g.v.replay.last.board, g.v.draughts,
                Modifier.size(size).clip(RoundedCornerShape(12.dp)), 0.dp,
            )
        }
        is Going.Table -> if (g.v.kind.board) {
            // The view is built without a side, unlike the live thumbnail, and is cached per
            // table.
            val view = remember(g.v.table) { g.v.table.asBoardGame()?.let { GameView(it) } }
            // Used when the table can't be rebuilt as a board game.
            val fallback = if (g.v.kind == TableRules.Kind.Chess) BoardPictures.chessStart else BoardPictures.draughtsStart
            FramedBoard(
                view?.replay?.last?.board ?: fallback, g.v.kind == TableRules.Kind.Draughts,
                Modifier.size(size).clip(RoundedCornerShape(12.dp)), 0.dp,
            )
        } else MiniFelt(Modifier.size(size).clip(RoundedCornerShape(12.dp))) {
            // Non-board tables show a single tilted card: the "+3" side card for 21, otherwise an
            // ace on the classic back.
            val mark = if (g.v.kind == TableRules.Kind.TwentyOne) CardFace.Side("+3", DeckArt.Night)
                else CardFace.Play("AS", DeckArt.Classic)
            TableCard(mark, 22.dp, Modifier.graphicsLayer { rotationZ = -6f })
        }
    }
}

/**
 * Count plus the Russian form of "move" chosen by ruPlural from its three forms.
 */
private fun movesWord(n: Int): String = "$n " + ruPlural(n, "ход", "хода", "ходов")

/** Тексты ряда прошлой партии: соперник и игра, дата и итог, слово результата. */
private fun pastWords(g: Going): PastWords = when (g) {
    is Going.Board -> {
        // The board branch builds its text from the game record and the user's own result word.
        val v = g.v
        // Plies are rounded up to full moves: 7 plies give 4, and 0 plies give 0, which the takeIf
        // below drops.
        val fullMoves = (v.replay.played.size + 1) / 2
        // The move count is left out for draws and for empty games. Any null parts are dropped
        // before joining with " · ".
        PastWords(
            title = "${Delegations.firstName(v.opponentName)} · ${v.game.kind.title}",
            sub = listOfNotNull(
                pastDay(v.game.result?.at ?: v.game.updatedAt),
                fullMoves.takeIf { it > 0 && v.myResult() != "Ничья" }?.let(::movesWord),
            ).joinToString(" · "),
            result = v.myResult() ?: v.stuck?.let { "Остановлена" },
        )
    }
    is Going.Table -> {
        // The table branch dates the row by its result time, falling back to the last update.
        val v = g.v
        // The date shown is the result time when present, otherwise the last update.
        val endsAt = v.table.result?.at ?: v.table.updatedAt
        val endWord = pastDay(endsAt)
        // res is captured once so smart casts on its fields work in the branches below.
        val res = v.result
        PastWords(
            title = run {
                // The named rival is preferred, then the first other seat. With none, the title
                // starts with an empty name, as " · <game>".
                val opp = v.opponent ?: v.others.firstOrNull()
                "${opp?.let { Delegations.firstName(v.nameOf(it)) } ?: ""} · ${v.kind.title}"
            },
            // 21 — счёт партии; дурак — «N-е место», если не остался дураком;
            // доска — число ходов.
            sub = listOfNotNull(
                endWord,
                when {
                    // For 21, the score line is taken with every space removed, so a line like "3
                    // : 2" becomes "3:2".
                    v.kind == TableRules.Kind.TwentyOne && v.me != null ->
                        v.scoreLine().replace(" ", "")
                    // Board tables show full moves when known and positive, and never for a drawn
                    // outcome.
                    v.kind.board -> v.fullMoves?.takeIf {
                        it > 0 && v.outcome != TableView.Outcome.Drawn
                    }?.let(::movesWord)
                    v.kind == TableRules.Kind.Durak &&
                        res?.reason == "fool" && v.me != null && v.me !in res.losers ->
                        "${res.winners.indexOf(v.me) + 1}-е место"
                            .takeIf { _ -> res.winners.indexOf(v.me) >= 0 }
                    else -> null
                },
            ).joinToString(" · "),
            result = when {
                // Cancelled wins over every other result word.
                v.outcome == TableView.Outcome.Cancelled -> "Отменена"
                // These words line up with toneOf: "Дурак" alone is a loss, "Дурак — <name>" and
                // "Не дурак" are wins for me.
                v.kind == TableRules.Kind.Durak && res?.reason == "fool" -> when {
                    v.me != null && v.me in res.losers -> "Дурак"
                    else -> res.losers.firstOrNull()
                        ?.let { "Дурак — ${Delegations.firstName(v.nameOf(it))}" } ?: "Не дурак"
                }
                else -> tableResultWord(v)
            } ?: v.stuck?.let { "Остановлена" },
        )
    }
}

/** Один ряд прошлой партии: превью, соперник и игра, дата, чип результата. */
@Composable
fun PastGameRow(g: Going, onClick: () -> Unit) {
    // All text is computed up front. The merged semantics make the whole row one accessibility
    // node.
    val w = pastWords(g)
    // Ряд — один узел доступности вместе с детьми.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 62.dp)
            .tapClickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The thumbnail has a fixed size, and the text column takes the remaining width.
        PastThumb(g)
        // Weight 1 lets long titles ellipsize instead of pushing the chip off the row.
        Column(Modifier.weight(1f)) {
            // Title is the opponent and game, kept to one line.
            AppText(w.title, fontSize = 16.5.sp, lineHeight = 22.sp, letterSpacing = (-0.15f).sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Subtitle is date and detail, dimmed and kept to one line.
            AppText(w.sub, modifier = Modifier.padding(top = 2.dp), color = textOf(0.5f),
                fontSize = 13.5.sp, lineHeight = 18.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // Rows without a result word show no chip. The chip's colour is derived back from the word
        // itself.
        w.result?.let { GameChip(it, toneOf(it)) }
    }
}

/** Счёт встреч с каждым соперником по играм — из прошлых партий один на один. */
fun scoresOf(past: List<Going>, settings: JsonObject?): List<ScoreLine> {
    // A snapshot of the opponent. Only key decides identity for grouping, and the other fields are
    // display data from the first game seen.
    data class Who(val key: String, val name: String, val human: Boolean, val person: String?, val pack: String?)
    // Insertion order is kept, so opponents and their games appear in the order first met in the
    // past list. Slot 0 counts wins, slot 1 losses.
    val acc = LinkedHashMap<Who, LinkedHashMap<String, IntArray>>()  // победы, поражения
    // A null result still creates the game entry but counts nothing.
    fun add(who: Who, game: String, result: Boolean?) {
        // Один соперник — одна строка: сводим по ключу, оставляя первый встреченный слепок.
        val key = acc.keys.firstOrNull { it.key == who.key } ?: who
        /**
         * The per-game counter array is created on first sight of that game.
         */
        val s = acc.getOrPut(key) { LinkedHashMap() }.getOrPut(game) { IntArray(2) }
        /**
         * Draws, passed as null, leave both counts unchanged.
         */
        when (result) { true -> s[0]++; false -> s[1]++; null -> {} }
    }
    past.forEach { g ->
        when (g) {
            is Going.Board -> {
                // Партии с ассистентом: счёт по его ключу.
                val v = g.v
                // Board games count only when the user took part.
                if (v.me == null) return@forEach
                // Only games against an assistant count, keyed by its id.
                val id = v.opponent.assistant ?: return@forEach
                // Games without a result word are skipped.
                val word = v.myResult() ?: return@forEach
                // Only "Победа" and "Поражение" change the score. Every other word is passed as
                // null.
                add(
                    Who(id, v.opponentName, false, null, Assistants.avatarByKey(settings, id)),
                    g.v.game.kind.title,
                    when (word) { "Победа" -> true; "Поражение" -> false; else -> null },
                )
            }
            is Going.Table -> {
                val v = g.v
                // Only two-seat tables with a settled, non-cancelled outcome count.
                if (v.n != 2 || v.outcome == null || v.outcome == TableView.Outcome.Cancelled) return@forEach
                // The opponent is the one other seat. Without one the table is skipped.
                val rival = v.others.firstOrNull() ?: return@forEach
                val who = v.seat(rival)
                // Assistants are keyed by assistant id, people by person id. Seats with neither
                // are skipped.
                val key = who.assistant ?: who.person ?: return@forEach
                add(
                    Who(key, Delegations.firstName(v.nameOf(rival)), who.human, who.person, who.assistant?.let { Assistants.avatarByKey(settings, it) }),
                    v.kind.title, when (v.outcome) {
                        TableView.Outcome.Won -> true
                        TableView.Outcome.Drawn -> null
                        else -> false
                    })
            }
        }
    }
    // Игры без побед и поражений выпадают, соперники без таких игр — тоже.
    return acc.map { (who, byGame) ->
        ScoreLine(who.key, who.name, who.human, who.person, who.pack,
            byGame.map { (game, s) -> game to (s[0] to s[1]) }.filter { it.second.first + it.second.second > 0 })
    }.filter { it.byGame.isNotEmpty() }
}

/** Ряд счёта: лицо и имя соперника, общие игры и их итог. */
@Composable
fun ScoreRow(s: ScoreLine) {
    // The row is not clickable. Merged semantics read the face, name and summary as one node.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A 40 dp face uses the avatar pack and human flag stored in the score line.
        SeatFaceDisc(s.name, s.pack, s.human, 40.dp, id = s.person)
        // Weight 1 keeps the name and summary within the row width, ellipsizing long text.
        Column(Modifier.weight(1f)) {
            // The opponent name is kept to one line.
            AppText(s.name, fontSize = 16.5.sp, lineHeight = 22.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The summary line comes from the score line's words property, dimmed and kept to one
            // line.
            AppText(s.words, modifier = Modifier.padding(top = 2.dp), color = textOf(0.5f),
                fontSize = 13.5.sp, lineHeight = 18.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

/** «12 побед · 3 ничьи · 6 поражений». */
fun scoreWords(s: GameScore): String = listOf(
    "${s.won} ${ruPlural(s.won, "победа", "победы", "побед")}",
    "${s.drawn} ${ruPlural(s.drawn, "ничья", "ничьи", "ничьих")}",
    "${s.lost} ${ruPlural(s.lost, "поражение", "поражения", "поражений")}",
).joinToString(" · ")
