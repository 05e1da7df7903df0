/*
 * Draws a game seat's marks: a role badge and a small face disc pinned to corners of the seat's
 * box, plus two modifiers that paint rings around the seat's content. The crown vector is built
 * once, on first access, and used in place of the host's own icon. waitArc spins a half arc
 * through an infinite transition unless reduced motion is reported, and hostRing draws a static
 * ring with a gap outside the content. Both modifiers return the receiver unchanged when off, so
 * callers can chain them unconditionally.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.platform.reduceMotion

/** 房主座位徽章用的皇冠 icon。 */
val CrownIcon: ImageVector by lazy {
    // The 960-unit viewport maps onto 24dp, so one path unit is 0.025dp.
    ImageVector.Builder(
        name = "Crown",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 960f,
        viewportHeight = 960f
    ).addPath(
        pathData = PathParser().parsePathString(
            "M200,800v-80h560v80H200Zm0,-140 -51,-321q-2,0 -4.5,0.5t-4.5,0.5q-25,0 -42.5,-17.5T80,280q0,-25 17.5,-42.5T140,220q25,0 42.5,17.5T200,280q0,7 -1.5,13t-3.5,11l125,56 125,-171q-11,-8 -18,-21t-7,-28q0,-25 17.5,-42.5T480,80q25,0 42.5,17.5T540,140q0,15 -7,28t-18,21l125,171 125,-56q-2,-5 -3.5,-11t-1.5,-13q0,-25 17.5,-42.5T820,220q25,0 42.5,17.5T880,280q0,25 -17.5,42.5T820,340q-2,0 -4.5,-0.5t-4.5,-0.5l-51,321H200Z"
        ).toNodes(),
        fill = SolidColor(Color.Black)
    ).build()
}

// ---------- 座位：身份徽章 + 小头像 ----------

@Composable
internal fun BoxScope.SeatMarks(stage: Stage, size: Dp, mark: SeatMark?, face: String?) {
    // The host badge only shows if the host mark has a non-null icon, even though the crown
    // replaces that icon. The host sits centered above the seat, and other marks sit at the top
    // end.
    if (mark?.icon != null) {
        // Two clip-and-background layers with padding between them inset the colored disc inside a
        // dark disc, which leaves a dark border of the padding's width.
        Box(
            Modifier
                .align(if (mark == SeatMark.Host) Alignment.TopCenter else Alignment.TopEnd)
                .offset(
                    x = if (mark == SeatMark.Host) 0.dp else stage.d(2f),
                    y = if (mark == SeatMark.Host) stage.d(-11f) else stage.d(0f)
                )
                .size(stage.d(29f))
                .clip(CircleShape).background(Color(0xFF17161B)).padding(stage.d(2.5f))
                .clip(CircleShape).background(mark.color),
            contentAlignment = Alignment.Center
        ) {
            // A null content description leaves the icon unlabeled for accessibility services.
            Icon(
                if (mark == SeatMark.Host) CrownIcon else mark.icon,
                null, Modifier.size(stage.d(16f)), tint = Color.White
            )
        }
    }
    // With a null face, no disc is drawn; the disc always gets a null pack and human set to true.
    if (face != null) {
        // 左上角的小头像。
        Box(
            Modifier
                .align(Alignment.TopStart)
                .offset(stage.d(-3f), stage.d(-1f))
                .clip(CircleShape).background(Color(0xFF17161B)).padding(stage.d(2.5f)),
            contentAlignment = Alignment.TopStart
        ) {
            // The dark padded Box behind the disc gives it the same dark border as the badge.
            SeatFaceDisc(pack = null, human = true, size = stage.d(24f), name = face)
        }
    }
}

@Composable
fun Modifier.waitArc(on: Boolean, width: Dp): Modifier {
    // When off, no transition is created, so nothing animates or redraws.
    if (!on) return this
    // 淡色底圈 + 匀速旋转的半圈弧。
    // 减弱动效：弧停在起始角，不转。
    val reduced = reduceMotion()
    // When reduced is true, spin stays null and the arc is fixed at its starting angle.
    val spin: State<Float>? = if (reduced) null else rememberInfiniteTransition(label = "wait").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(1_200, easing = LinearEasing)),
        label = "arc"
    )
    // Keying remember on width and spin reuses the lambda, and reading spin inside it means each
    // frame only redraws without recomposing.
    return drawWithContent(remember<ContentDrawScope.() -> Unit>(width, spin) {
        {
            drawContent()
            val strokePx = width.toPx()
            // The stroke is centered on this radius, so its inner edge touches the content's
            // bounds: a 48px box with a 4px stroke gives radius 26, drawn from 24 to 28.
            val radius = size.minDimension / 2f + strokePx / 2f
            drawCircle(
                color = Color.White.copy(alpha = 0.16f),
                radius = radius,
                center = center,
                style = Stroke(width = strokePx)
            )
            // At spin 0 the arc runs from -135° to 45°, the upper-left half; at spin 90 it runs
            // from -45° to 135°.
            drawArc(
                color = Color.White,
                startAngle = (spin?.value ?: 0f) - 135f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(center.x - radius, center.y - radius),
                size = Size(radius * 2f, radius * 2f),
                style = Stroke(width = strokePx)
            )
        }
    })
}

/**
 * A plain function with nothing remembered, so it is rebuilt on each call.
 */
fun Modifier.hostRing(on: Boolean, width: Dp): Modifier {
    if (!on) return this
    return drawWithContent {
        drawContent()
        val strokePx = width.toPx()
        // Adds a 2dp gap: a 48px box, 3px stroke and 2.dp of 4px give radius 29.5, so the stroke's
        // inner edge sits 4px outside the content.
        drawCircle(
            color = Color(0xFFF2C14E),
            radius = size.minDimension / 2f + 2.dp.toPx() + strokePx / 2f,
            style = Stroke(width = strokePx)
        )
    }
}
