/*
 * Renders the end of a finished game in two forms: a centred result card over the board with a
 * darkening scrim, and a compact row for lists of finished games. Both read an EndFace, which
 * endFaceOf builds from a GameView and its settings, so the GameView overloads of EndOverlay and
 * EndRow only convert and delegate. endMood turns the outcome and any resignation into the
 * opponent's mood and optional pose, and that pair drives every face drawn here. EndOverlay owns
 * the entrance and exit animations and the card's position; EndCard lays out the content; EndWords
 * decides whether a tap reads the final line aloud or expands it.
 */
package com.zenmerex.app.ui.games

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.assistants.AssistantAvatars.Mood
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.GameView.Outcome
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.platform.reduceMotion
import com.zenmerex.app.ui.achievements.BadgeArt
import com.zenmerex.app.ui.achievements.NewAchievementLine
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.WindowWidth
import com.zenmerex.app.ui.common.tapClickable
import com.zenmerex.app.ui.games.tables.CrownIcon

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Gathers everything the ending views need from one GameView, so the rendering code reads the view
 * again only through the face lambda. That lambda keeps view and settings and draws OpponentFace
 * at whatever size, mood, pose and speaking state the caller asks for: the card asks for 96.dp,
 * the row for 46.dp and the words bubble for 22.dp.
 */
fun endFaceOf(view: GameView, settings: JsonObject?): EndFace {
    val title = view.resultTitle()
    val line = view.resultLine()
    val outcome = view.outcome
    val iResigned = view.iResigned
    val opponentName = view.opponentName
    val endSay = view.endSay
    // A voice line exists only when the game has final words, keyed by GameVoice.keyOf from the
    // game's id and those words. When say stays null, EndCard shows typing dots if waitingSay is
    // set and otherwise nothing in that place.
    val say = if (endSay != null) VoiceLine(GameVoice.keyOf(view.game.id, endSay), endSay.text) else null
    return EndFace(
        title = title,
        line = line,
        outcome = outcome,
        iResigned = iResigned,
        opponentName = opponentName,
        say = say,
        face = { size, mood, pose, speaking ->
            OpponentFace(view, settings, size, mood = mood, pose = pose, speaking = speaking)
        },
    )
}

/**
 * The face to put on the opponent when the game ends, taken from how this game ended.
 */
fun endMood(view: GameView): Pair<Mood, String?> = endMood(view.outcome, view.iResigned)

/**
 * The face to put on the opponent when the game ends, taken from how the game ended.
 *
 * Takes only the outcome and the resignation, so it serves an [EndFace] as well.
 */
fun endMood(outcome: Outcome?, iResigned: Boolean): Pair<Mood, String?> = when {
    // The branches are tried in order, so a resignation overrides any recorded outcome: a resigned
    // game that is also marked Won still yields Neutral with the pose "surprised". Only this
    // branch returns a pose; every other case returns null, and a null or unlisted outcome falls
    // back to Neutral.
    iResigned -> Mood.Neutral to "surprised"
    outcome == Outcome.Won -> Mood.Caring to null
    outcome == Outcome.Lost -> Mood.Happy to null
    outcome == Outcome.Drawn -> Mood.Irony to null
    else -> Mood.Neutral to null
}

/**
 * The glow colour for how the game ended.
 */
@Composable
fun endGlow(outcome: Outcome?): Color = when (outcome) {
    // Won and Drawn get fixed colours; Lost, null and any other outcome use the theme's primary
    // colour, which is why this function has to be composable.
    Outcome.Won -> Color(0xFFF2B33D)
    Outcome.Drawn -> Color(0xFF5BB2F0)
    else -> MaterialTheme.colorScheme.primary
}

/**
 * The line announcing a newly unlocked piece set, with a button to wear it.
 *
 * @param ink the colour that reads on the ending surface.
 */
@Composable
private fun UnlockedLine(
    unlocked: Unlocked,
    night: Boolean,
    ink: Color,
    modifier: Modifier = Modifier,
) {
    // The same warm colour fills the button and, at 16% alpha, tints the row's background, so the
    // row and its button read as one.
    val warn = BadgeArt.WARM
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(warn.copy(alpha = 0.16f))
            .padding(start = 10.dp, top = 9.dp, end = 10.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Two pieces of the unlocked set, the second shifted to the right.
        Box(Modifier.width(58.dp), contentAlignment = Alignment.TopStart) {
            // When unlocked.draughts is set the pieces with codes 'M' and 'D' are shown, otherwise
            // 'K' and 'N', all drawn with the unlocked set. The second piece is offset 22.dp, so a
            // 34.dp piece spans 22 to 56.dp and still fits the 58.dp box while overlapping the
            // first.
            if (unlocked.draughts) {
                GamePiece('M', true, 34.dp, set = unlocked.set)
                GamePiece('D', false, 34.dp, Modifier.offset(x = 22.dp), set = unlocked.set)
            } else {
                GamePiece('K', true, 34.dp, set = unlocked.set)
                GamePiece('N', false, 32.dp, Modifier.offset(x = 22.dp), set = unlocked.set)
            }
        }
        // Weight 1f gives the two text lines whatever width the pieces and the button leave; each
        // line then steps its font down in 0.25.sp steps (12.5 to 10 for the heading, 16 to 12 for
        // the title) to stay on one line.
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            AppText(
                "Открыт особый набор",
                color = BadgeArt.rareInk(night),
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(10.sp, 12.5.sp, 0.25.sp),
                fontWeight = FontWeight.SemiBold,
            )
            AppText(
                unlocked.title,
                color = ink,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(12.sp, 16.sp, 0.25.sp),
                fontWeight = FontWeight.Bold,
            )
        }
        // Once the set is worn the button is disabled and its label changes, so onWear cannot fire
        // again from here; the disabled colours reuse the warm colour at 35% alpha and dim the ink
        // to 60%.
        PillButton(
            if (unlocked.worn) "Надето" else "Надеть",
            onClick = unlocked.onWear,
            size = ButtonSize.Small,
            enabled = !unlocked.worn,
            colors = ButtonDefaults.buttonColors(
                containerColor = warn,
                contentColor = Color(0xFF2A1E00),
                disabledContainerColor = warn.copy(alpha = 0.35f),
                disabledContentColor = ink.copy(alpha = 0.6f),
            ),
            compact = true,
        )
    }
}

/**
 * Entry point for a GameView: converts it through endFaceOf and hands everything else unchanged to
 * the EndFace overload, which does all the work.
 */
@Composable
fun EndOverlay(
    view: GameView,
    shown: Boolean,
    board: Rect?,
    settings: JsonObject?,
    voice: GameVoice,
    waitingSay: Boolean,
    actions: EndActions,
    onClose: () -> Unit,
) {
    EndOverlay(endFaceOf(view, settings), shown, board, voice, waitingSay, actions, onClose)
}

/**
 * Shows the result card over the board while shown is true and keeps it composed until its exit
 * animation ends; onClose fires on taps on the scrim, never on the card itself.
 */
@Composable
fun EndOverlay(
    end: EndFace,
    shown: Boolean,
    board: Rect?,
    voice: GameVoice,
    waitingSay: Boolean,
    actions: EndActions,
    onClose: () -> Unit,
) {
    val reduce = reduceMotion()
    // scrim and card run from 0 (hidden) to 1 (shown); remember keeps their values across
    // recompositions, so an exit can pick up wherever an entrance stopped.
    val scrim = remember { Animatable(0f) }
    val card = remember { Animatable(0f) }
    // The face has its own entrance progress, apart from the card's.
    val faceIn = remember { Animatable(0f) }
    // Whether the overlay is on screen; it stays until the exit animation has ended.
    var residence by remember { mutableStateOf(false) }
    // Restarts whenever shown changes, cancelling any animation still running: if shown turns
    // false halfway through the entrance, the exit starts from the current values rather than from
    // 1. A first composition with shown false does nothing, because residence is still false.
    LaunchedEffect(shown) {
        if (shown) {
            residence = true
            // Reduce motion: place, do not animate.
            if (reduce) {
                // coroutineScope returns only after every child finishes, so the effect does not
                // complete until card, scrim and face all hold 1.
                coroutineScope {
                    launch { card.snapTo(1f) }
                    launch { scrim.snapTo(1f) }
                    launch { faceIn.snapTo(1f) }
                }
            } else {
                // The three animations run in parallel with Animatable's default spec, so the
                // card, scrim and face arrive together rather than one after another.
                coroutineScope {
                    launch { card.animateTo(1f) }
                    launch { scrim.animateTo(1f) }
                    launch { faceIn.animateTo(1f) }
                }
            }
        } else if (residence) {
            // The exit animates even when reduce is set, and it fades only the card and the scrim;
            // the face keeps its value until both have reached 0.
            coroutineScope {
                launch { card.animateTo(0f) }
                launch { scrim.animateTo(0f) }
            }
            // Reset only after the card is invisible, so the face's jump to 0 is never seen and
            // the next entrance grows it from 0.6 scale again.
            faceIn.snapTo(0f)
            // Clearing residence last is what removes the overlay; since it runs after the exit
            // coroutines finish, the fading card stays composed until then.
            residence = false
        }
    }
    // Nothing is composed while hidden, so the scrim's tap handler cannot take taps meant for the
    // board.
    if (!residence) return
    // Night when the theme's background is dark.
    val night = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Medium and wider windows get a fixed 400.dp card; narrower ones leave 22.dp on each side
        // and stop at 368.dp, so a 360.dp window gives 316.dp and a 420.dp window gives 368.dp.
        val cap = if (WindowWidth.of(maxWidth) >= WindowWidth.Medium) 400.dp
        else (maxWidth - 44.dp).coerceAtMost(368.dp)
        // Below 356.dp EndCard switches the title to its smaller font size and line height.
        val narrow = maxWidth < 356.dp
        // The scrim covers the whole screen and closes the result on a tap.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = scrim.value }
                .background(Color.Black.copy(alpha = 0.55f))
                .pointerInput(Unit) { detectTapGestures { onClose() } }
                .semantics {
                    contentDescription = "Закрыть итог"
                    // The accessibility click mirrors the tap gesture so screen readers can close
                    // the result too, and returns true to report the action as handled.
                    onClick("Закрыть итог") { onClose(); true }
                },
        )
        Layout(
            content = {
                // Taps on the card are consumed here, so they do not reach the scrim and close it.
                Box(
                    Modifier
                        .width(cap)
                        .pointerInput(Unit) { detectTapGestures { } }
                        .graphicsLayer {
                            // Without reduce the card turns fully opaque at 45% of its progress
                            // while it keeps sliding and growing: at progress 0.3 alpha is 0.3 /
                            // 0.45 ≈ 0.67, and from 0.45 on it is 1. With reduce, alpha follows
                            // the progress directly.
                            alpha = if (reduce) card.value else (card.value / 0.45f).coerceAtMost(1f)
                            // The card starts 24.dp below its place and rises as progress reaches
                            // 1; the dp value is converted with the density read outside the layer
                            // block.
                            translationY = (1f - card.value) * with(density) { 24.dp.toPx() }
                            // Scale runs from 0.96 to 1 with progress, or stays at 1 under reduce;
                            // during the exit the same formulas run backwards.
                            val s = if (reduce) 1f else 0.96f + 0.04f * card.value
                            scaleX = s
                            scaleY = s
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    EndCard(end, narrow, voice, waitingSay, actions, faceIn.value)
                }
            },
            measurePolicy = { measurables, constraints ->
                val placeable = measurables.first().measure(constraints.copy(minWidth = 0, minHeight = 0))
                layout(constraints.maxWidth, constraints.maxHeight) {
                    // Centred over the board when it is known, otherwise on screen.
                    val margin = with(density) { 16.dp.roundToPx() }
                    // With a known board the card is centred on the board's vertical centre,
                    // otherwise on the screen's; either way it is then clamped to a 16.dp margin
                    // at top and bottom.
                    val centerY = board?.center?.y ?: (constraints.maxHeight / 2f)
                    // For a 2000 px screen, an 800 px card and a 48 px margin, a board centred at
                    // 600 gives y = 200, and one centred at 300 gives −100, raised to 48. If the
                    // card is taller than the screen minus both margins, the upper bound falls
                    // below the margin, coerceAtLeast lifts it back, and the card is pinned 16.dp
                    // from the top.
                    val y = (centerY - placeable.height / 2f).toInt()
                        .coerceIn(margin, (constraints.maxHeight - placeable.height - margin).coerceAtLeast(margin))
                    // Horizontally the card is always centred in the full width.
                    placeable.place((constraints.maxWidth - placeable.width) / 2, y)
                }
            },
        )
    }
}

/**
 * The finished game, as a card rather than a page that replaces the board.
 *
 * The board stays visible behind it.
 */
@Composable
private fun EndCard(
    face: EndFace,
    narrow: Boolean,
    voice: GameVoice,
    waitingSay: Boolean,
    actions: EndActions,
    /** Progress of the face's entrance: it scales up from 0.6 and fades in. */
    faceIn: Float,
) {
    // The same mood and pose pair drives the large face and the small face in the words bubble, so
    // both show the same reaction.
    val (mood, pose) = endMood(face.outcome, face.iResigned)
    // Decided as in EndOverlay, from the luminance of the theme's background; below 0.5 selects
    // white ink and the night background for the card.
    val night = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // The card's colours depend only on day or night.
    val shape = RoundedCornerShape(30.dp)
    val ink = if (night) Color.White else Color(0xFF1B1B1F)
    val say = face.say
    // faceHalo is set only for crowned faces, and drawBehind draws nothing while it is null.
    val faceHalo = if (face.crown) Color(0xFFF2C14E) else null
    Column(
        Modifier
            .fillMaxWidth()
            .shadow(30.dp, shape)
            .clip(shape)
            .background(if (night) Color(0xFF24232A).copy(alpha = 0.97f) else Color.White.copy(alpha = 0.98f))
            .padding(start = 18.dp, top = 22.dp, end = 18.dp, bottom = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The card's content takes the ink instead of the theme's text colours.
        CompositionLocalProvider(LocalContentColor provides ink) {
            // The opponent's face, with a crown above it when the face is crowned.
            Box(
                Modifier
                    .padding(top = 14.dp)
                    .size(96.dp)
                    .graphicsLayer {
                        // At faceIn 0 the face is at 60% size and invisible, at 0.5 it is at 80%
                        // and half visible, and at 1 it is full size and opaque; alpha is clamped
                        // to stay within 0..1.
                        val s = 0.6f + 0.4f * faceIn
                        scaleX = s
                        scaleY = s
                        alpha = faceIn.coerceIn(0f, 1f)
                    }
                    // A gold halo and ring behind the face.
                    .drawBehind {
                        faceHalo?.let {
                            // For the 96.dp box the glow reaches 48 + 36 = 84.dp from the centre,
                            // well past the box edge, fading from 40% alpha at the centre to
                            // transparent at that radius.
                            drawCircle(
                                Brush.radialGradient(
                                    listOf(it.copy(alpha = 0.40f), Color.Transparent),
                                    center,
                                    size.minDimension * 0.5f + 36.dp.toPx(),
                                ),
                                radius = size.minDimension * 0.5f + 36.dp.toPx(),
                            )
                            // The ring's centre line sits 2.dp outside the 48.dp face radius, so
                            // with a 4.dp stroke it spans 48 to 52.dp and just meets the clipped
                            // face.
                            drawCircle(it, radius = size.minDimension / 2f + 2.dp.toPx(), style = Stroke(width = 4.dp.toPx()))
                        }
                    },
            ) {
                Box(Modifier.size(96.dp).clip(CircleShape)) {
                    // The inner box clips the face to a circle; voice.speaking is asked about say
                    // even when say is null.
                    face.face(96.dp, mood, pose, voice.speaking(say))
                }
                if (face.crown) {
                    // The crown is offset 22.dp above the face box and is 32.dp tall, so it
                    // overlaps the face by 10.dp; it carries no content description.
                    Icon(
                        CrownIcon,
                        contentDescription = null,
                        modifier = Modifier.align(Alignment.TopCenter).offset(y = (-22).dp).size(32.dp),
                        tint = Color(0xFFF2B230),
                    )
                }
            }
            AppText(
                face.title, fontSize = if (narrow) 26.sp else 30.sp,
                fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp,
                color = ink,
                textAlign = TextAlign.Center, lineHeight = if (narrow) 30.sp else 34.sp,
                modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
            )
            // U+2011 is a non-breaking hyphen: swapping it in for the plain hyphen in these
            // ordinal endings keeps a move number joined to its ending, so a wrap cannot split
            // them.
            AppText(
                face.line.replace("-й ход", "\u2011й ход").replace("-м ходу", "\u2011м ходу"),
                fontSize = 15.sp, color = ink.copy(alpha = 0.65f),
                textAlign = TextAlign.Center,
            )

            // Achievements earned by this game.
            if (actions.achievements.isNotEmpty()) {
                // Tapping an achievement hands it to actions.onAchievement; the line appears only
                // when this game earned at least one.
                NewAchievementLine(
                    actions.achievements,
                    Modifier.padding(top = 14.dp),
                ) { actions.onAchievement(it) }
            }

            // The unlocked set and any extra content from the EndFace come after the achievements
            // and before the words, each only when present.
            actions.unlocked?.let { UnlockedLine(it, night, ink, Modifier.padding(top = 14.dp)) }
            face.extra?.invoke()
            // The opponent's final words, or typing dots while they are awaited.
            if (say != null) {
                // The bubble's small face comes from sayFace when the EndFace supplies one;
                // otherwise the main face lambda draws a 22.dp circle with speaking fixed at
                // false.
                EndWords(
                    face.opponentName, say, voice, ink, MaterialTheme.colorScheme.primary,
                    Modifier.padding(top = 14.dp),
                    face = {
                        face.sayFace?.invoke(22.dp) ?: Box(Modifier.size(22.dp).clip(CircleShape)) {
                            face.face(22.dp, mood, pose, false)
                        }
                    },
                )
            } else if (waitingSay) {
                TypingDots(Modifier.padding(top = 12.dp))
            }
            // After a loss the primary button reads as a rematch, otherwise as another game; both
            // labels call actions.again.
            EndButton(
                if (face.outcome == Outcome.Lost) "Реванш" else "Ещё партию",
                Icons.Outlined.Refresh, primary = true,
                Modifier.padding(top = 10.dp), actions.again,
            )
            // The discuss button appears only when actions supplies a handler; the opponent's name
            // goes through Delegations.instrumental before it enters the label.
            actions.discuss?.let {
                EndButton(
                    "Разобрать с ${Delegations.instrumental(face.opponentName)}", Icons.Outlined.Forum,
                    primary = false, Modifier.padding(top = 10.dp), it,
                )
            }
            // A quiet text link back to the games list.
            AppText("К играм", Modifier.padding(top = 12.dp)
                .clip(RoundedCornerShape(8.dp))
                .tapClickable(onClickLabel = "К играм", onClick = actions.toGames)
                .padding(horizontal = 8.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Every ending button spans the card's width at Large size; primary only chooses between the
 * Primary and Quiet kinds.
 */
@Composable
private fun EndButton(text: String, icon: ImageVector, primary: Boolean, modifier: Modifier, onClick: () -> Unit) {
    PillButton(
        text = text,
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        kind = if (primary) ButtonKind.Primary else ButtonKind.Quiet,
        size = ButtonSize.Large,
        icon = icon,
    )
}

/**
 * The opponent's final words, tappable like a chat message.
 *
 * A line that fits is read aloud on a tap. A shortened line opens in full on a tap
 * and closes again on the next one.
 */
@Composable
private fun EndWords(
    name: String,
    say: VoiceLine,
    voice: GameVoice,
    ink: Color,
    /** Colour of the "more" mark. */
    accent: Color,
    modifier: Modifier,
    face: @Composable () -> Unit,
) {
    // Keyed by the line, so a new line starts collapsed.
    val expanded = remember(say.text) { mutableStateOf(false) }
    // Whether the collapsed text is cut off, measured after layout.
    val overflow = remember(say.text) { mutableStateOf(false) }
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(ink.copy(alpha = 0.07f))
            .tapClickable(onClickLabel = if (overflow.value) "Показать целиком" else "Прочитать вслух") {
                // A tap reads the line aloud only while it fits and is collapsed; in every other
                // state it toggles expansion. A fitting line is read on each tap, and a cut line
                // opens on the first tap and closes on the second, while the label keeps offering
                // the full view because overflow holds its last collapsed value.
                if (!overflow.value && !expanded.value) voice.tapLine(say)
                else expanded.value = !expanded.value
            }
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(
            Modifier.padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            face()
            AppText(name, color = ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
        }
        // overflow is updated only while collapsed: the expanded layout is never cut, and letting
        // it clear the flag would turn the next tap into reading aloud instead of collapsing.
        AppText(
            say.text,
            color = ink,
            fontSize = 14.5.sp,
            lineHeight = 20.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (expanded.value) Int.MAX_VALUE else 3,
            onTextLayout = { if (!expanded.value) overflow.value = it.hasVisualOverflow },
        )
        // The mark is shown only for a cut, collapsed line and disappears once the line is open.
        if (overflow.value && !expanded.value) {
            // Marks a shortened line that opens in full on a tap.
            AppText("ещё", color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 3.dp))
        }
    }
}

/** One row of many, not the ending of a game: face, what happened, and the way back in again. */
@Composable
fun EndRow(
    view: GameView,
    settings: JsonObject?,
    modifier: Modifier,
    onAgain: () -> Unit,
    onOpen: () -> Unit,
) {
    // Same conversion as the GameView overload of EndOverlay: endFaceOf builds the EndFace and the
    // other overload draws it.
    EndRow(endFaceOf(view, settings), modifier, onAgain, onOpen)
}

@Composable
fun EndRow(
    end: EndFace,
    modifier: Modifier,
    onAgain: () -> Unit,
    onOpen: () -> Unit,
) {
    // The row shows the same mood and pose as the card would, at 46.dp and never speaking.
    val (mood, pose) = endMood(end.outcome, end.iResigned)
    // Tapping the surface calls onOpen, while the button inside has its own onAgain handler.
    CardSurface(
        modifier
            .fillMaxWidth(),
        RoundedCornerShape(26.dp),
        onClick = onOpen,
    ) {
        // The row is read as one accessibility object.
        Row(
            Modifier.heightIn(min = 60.dp).padding(start = 10.dp, top = 6.dp, end = 8.dp, bottom = 6.dp).semantics(mergeDescendants = true) {},
            verticalAlignment = Alignment.CenterVertically,
        ) {
            end.face(46.dp, mood, pose, false)
            // Title and line are each held to one line with an ellipsis, so long text never grows
            // them; heightIn keeps the row at least 60.dp tall.
            Column(Modifier.weight(1f).padding(start = 10.dp, end = 8.dp)) {
                AppText(
                    end.title, style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                AppText(
                    end.line, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            PillButton(
                "Ещё партию", onAgain, size = ButtonSize.Small,
                icon = Icons.Outlined.Refresh,
            )
        }
    }
}

/**
 * Draws a crown scaled to the canvas: every point is a fraction of the width or height, so any
 * size given by the modifier works.
 */
@Composable
fun Crown(modifier: Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // The outline runs from the bottom left up to the left tip at (0.02, 0.30), down to a
        // valley at (0.30, 0.55), up to the centre tip at (0.50, 0.12), mirrors this on the right,
        // and closes along the base at 0.86 of the height.
        val c = Path().apply {
            moveTo(w * 0.08f, h * 0.86f); lineTo(w * 0.02f, h * 0.30f)
            lineTo(w * 0.30f, h * 0.55f); lineTo(w * 0.50f, h * 0.12f)
            lineTo(w * 0.70f, h * 0.55f); lineTo(w * 0.98f, h * 0.30f)
            lineTo(w * 0.92f, h * 0.86f); close()
        }
        // The fill is drawn first and the outline second, so the stroke sits on top of the
        // gradient; at 3.5% of the width it is 1.4 px on a 40 px canvas.
        drawPath(c, Brush.verticalGradient(listOf(Color(0xFFFFE7A0), Color(0xFFF2C14E), Color(0xFFC08A1E))))
        drawPath(c, Color(0xFF8A5A0E), style = Stroke(width = w * 0.035f))
        // Balls on the three points.
        for ((cx, cy) in listOf(0.02f to 0.30f, 0.50f to 0.12f, 0.98f to 0.30f)) {
            // The ball centres repeat the path's three tips exactly, each with a radius of 6% of
            // the width, 2.4 px on a 40 px canvas.
            drawCircle(Color(0xFFFFF4D2), radius = w * 0.06f, center = Offset(w * cx, h * cy))
        }
    }
}
