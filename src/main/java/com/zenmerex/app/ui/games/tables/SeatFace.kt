/*
 * Renders one seat on a game table: an avatar face with optional timer, wait and host rings,
 * marks, a count and a name with an optional second line, laid out in one of three styles picked
 * by the TableStyle ordinal. SeatFace builds the fade and grey effects once, then each branch
 * wraps a SeatFaceDisc in ring and clip modifiers, draws SeatMarks over it, and places the name
 * below. SeatSub draws the second line for styles 1 and 2. In every style a count is shown only
 * when no subtitle is given.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.R
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.ui.common.AppText

/**
 * Each branch subtracts half of size from face.y to get the top of the avatar, so face acts as the
 * avatar's centre and size as its height in the same units.
 */
@Composable
fun BoxScope.SeatFace(
    s: Stage,
    style: TableStyle,
    dark: Boolean,
    face: Offset,
    size: Float,
    name: String,
    pack: String?,
    human: Boolean,
    count: Int?,
    frac: Float?,
    mood: AssistantAvatars.Mood? = AssistantAvatars.Mood.Neutral,
    pose: String? = null,
    sub: String? = null,
    faded: Boolean = false,
    person: String? = null,
    me: Boolean = false,
    mark: SeatMark? = null,
    subColor: Color? = null,
    grey: Boolean = false,
    withPerson: String? = null,
    faceName: String? = null,
) {
    // faceName only changes the name handed to the disc, while the visible label below still uses
    // name.
    val shownName = faceName ?: name
    // Fading is applied through graphicsLayer on the avatar box only, so in every style the name,
    // plate, badge and marks stay fully opaque.
    val fade = if (faded) 0.55f else 1f
    // Greyed-out seats are dimmed and desaturated.
    val greyMod = if (grey) {
        Modifier
            .graphicsLayer { alpha = 0.6f }
            .drawWithContent {
                drawContent()
                // Drawing a grey rectangle in Saturation blend mode over the already drawn content
                // replaces its saturation with the grey's, which strips most colour while the 0.6
                // alpha dims it.
                drawRect(color = Color(0xFF6B6F76), blendMode = BlendMode.Saturation)
            }
    } else {
        Modifier
    }
    // 0: round disc with a plate below, 1: round disc with the name below, 2: rounded-square card
    when (style.ordinal) {
        // The column's left edge is clamped to 0..292, so a seat near an edge still keeps its
        // 120-wide column in range; for example, face.x 30 gives -30, which becomes 0.
        0 -> Column(
            modifier = Modifier
                .at(s, (face.x - 60f).coerceIn(0f, 292f), face.y - size / 2f - 3f)
                .width(s.d(120f)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box {
                // Order matters here: the rings sit outside the shadow and the first clip, and the
                // 3 of padding inside the dark background leaves a dark rim before the second clip
                // and the fade reach the face.
                Box(
                    modifier = Modifier
                        .timerRing(frac, s.d(3.5f), gap = s.d(-1f))
                        .waitArc(mark == SeatMark.Waiting, s.d(3f))
                        .hostRing(mark == SeatMark.Host, s.d(2.5f))
                        .shadow(s.d(6f), CircleShape)
                        .clip(CircleShape)
                        .background(Color(0xFF1A191E))
                        .padding(s.d(3f))
                        .clip(CircleShape)
                        .graphicsLayer { alpha = fade }
                        .then(greyMod),
                ) {
                    SeatFaceDisc(
                        shownName, pack, human, s.d(size),
                        me = me, mood = mood, pose = pose, id = person,
                    )
                }
                // The marks area is 6 larger than the face to cover the 3 of padding on each side.
                SeatMarks(s, s.d(6f + size), mark, withPerson)
            }
            // A negative offset pulls the plate up so it overlaps the bottom of the disc.
            Box(modifier = Modifier.offset(y = s.d(-13f))) {
                // The count goes to the plate only when there is no subtitle; otherwise the plate
                // shows sub instead.
                SeatPlate(s, name, if (sub == null) count else null, sub, subColor)
            }
        }
        1 -> Column(
            modifier = Modifier
                .at(s, (face.x - 60f).coerceIn(0f, 292f), face.y - size / 2f)
                .width(s.d(120f)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box {
                Box(
                    modifier = Modifier
                        .timerRing(frac, s.d(2.5f))
                        .waitArc(mark == SeatMark.Waiting, s.d(2.5f))
                        .hostRing(mark == SeatMark.Host, s.d(2.5f))
                        .clip(CircleShape)
                        .graphicsLayer { alpha = fade }
                        .then(greyMod),
                ) {
                    SeatFaceDisc(
                        shownName, pack, human, s.d(size),
                        me = me, mood = mood, pose = pose, id = person,
                    )
                }
                // The subtitle takes the badge's place, so a seat with both count and sub shows
                // only sub.
                if (count != null && sub == null) {
                    CountBadge(
                        s,
                        count,
                        Color(if (dark) 0xFFF1F0F5 else 0xFF1B1B1F),
                        if (dark) Color(0xFF1B1B1F) else Color.White,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .offset(s.d(8f), s.d(4f)),
                    )
                }
                SeatMarks(s, s.d(size), mark, withPerson)
            }
            AppText(
                name,
                Modifier.padding(top = s.d(6f)),
                color = if (dark) Color.White else Color(0xFF1B1B1F),
                fontSize = s.sp(13f),
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // In styles 1 and 2 the subtitle is drawn as a separate line below the name.
            sub?.let { SeatSub(s, it, subColor) }
        }
        2 -> {
            // The card column is 40 wider than the face and shifted left by half plus 20 to centre
            // it; for example, size 100 at face.x 200 gives a left edge of 130 and a width of 140.
            val half = size / 2f
            Column(
                modifier = Modifier
                    .at(s, face.x - half - 20f, face.y - half)
                    .width(s.d(40f + size)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Cards larger than 80 get a 28 corner and all others get 20, so size exactly 80
                // still uses 20.
                val corner = s.d(if (size > 80f) 28f else 20f)
                Box {
                    // In this style the host is shown by a gold border in place of hostRing, and
                    // no wait arc is drawn.
                    Box(
                        modifier = Modifier
                            .shadow(s.d(12f), RoundedCornerShape(corner))
                            .border(
                                s.d(3f),
                                if (mark == SeatMark.Host) Color(0xFFF2C14E) else Color.White.copy(alpha = 0.9f),
                                RoundedCornerShape(corner),
                            )
                            .clip(RoundedCornerShape(corner))
                            .timerRing(frac, s.d(4f), corner)
                            .graphicsLayer { alpha = fade }
                            .then(greyMod),
                    ) {
                        // Arguments are positional here: corner becomes radius, so the face
                        // follows the card's rounded corners.
                        SeatFaceDisc(shownName, pack, human, s.d(size), corner, me, mood, pose, person)
                    }
                    // This style uses a gold badge at the card's top end, offset outward so it
                    // sits over the corner.
                    if (count != null && sub == null) {
                        CountBadge(
                            s,
                            count,
                            Color(0xFFF2C14E),
                            Color(0xFF2A2110),
                            26f,
                            Modifier
                                .align(Alignment.TopEnd)
                                .offset(s.d(6f), s.d(-6f)),
                        )
                    }
                    SeatMarks(s, s.d(size), mark, withPerson)
                }
                AppText(
                    name,
                    Modifier.padding(top = s.d(7f)),
                    color = if (dark) Color.White else Color(0xFF3A2817),
                    fontSize = s.sp(14f),
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                sub?.let { SeatSub(s, it, subColor) }
            }
        }
        else -> throw NoWhenBranchMatchedException()
    }
}

/**
 * The text width is twice figureWidthDp, giving 120 by default, which matches the 120-wide column
 * of styles 0 and 1.
 */
@Composable
private fun SeatSub(stage: Stage, sub: String, subColor: Color?, figureWidthDp: Long = 60L) {
    // Without subColor the text is white at 80% alpha whether or not the table is dark.
    val textColor = subColor ?: Color.White.copy(0.80f)
    Text(
        text = sub,
        color = textColor,
        fontSize = stage.sp(12f),
        fontWeight = FontWeight.Medium,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        lineHeight = stage.sp(15f),
        textAlign = TextAlign.Center,
        modifier = Modifier
            .width(stage.d((figureWidthDp * 2).toFloat()))
            .padding(top = stage.d(2f)),
    )
}
