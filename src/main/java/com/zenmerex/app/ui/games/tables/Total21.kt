/*
 * Draws a round badge showing a running 21 total, with an optional label pill and a row of
 * progress dots beneath it. The number counts up to each new value, and the disc's gradient and
 * text colour follow the Sum state. A change into Gold plays a flash and a change into Red plays a
 * short horizontal shake. The effect is registered before the show check, so state changes are
 * still tracked while the badge is hidden.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.platform.reduceMotion
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.rememberHaptics

// -----------------------------------------------------------------------------
// 21 sum
// -----------------------------------------------------------------------------

@Composable
internal fun Total21(
    s: Stage,
    c: Offset,
    size: Float,
    value: Int,
    state: TableView.Sum,
    label: String?,
    mine: Boolean,
    show: Boolean,
    lit: Int = 0,
    of: Int = 0,
) {
    // The shown number counts up to the new total; it jumps at once under reduced motion.
    val still = reduceMotion()
    // A zero-length tween makes the animated value jump straight to value. With 240 ms, a change
    // from 14 to 21 steps through the numbers in between.
    val totalMotion = if (still) tween<Int>(0) else tween(240)
    val displayed by animateIntAsState(value, totalMotion, label = "total")
    val flash = remember { Animatable(0f) } // played when the sum turns Gold
    val shake = remember { Animatable(0f) } // played when the sum turns Red
    // Holds the state from the previous effect run. It starts equal to state, so the first launch
    // ends at the equality check and a badge that first appears already Gold or Red plays no
    // animation.
    var lastSum by remember { mutableStateOf(state) }
    val haptics = rememberHaptics()

    // Keyed on state, so each new state cancels any running flash or shake and starts again.
    // lastSum is updated before the reduced-motion exit so it stays current either way.
    LaunchedEffect(state) {
        val previous = lastSum
        lastSum = state
        if (still) return@LaunchedEffect
        if (previous == state) return@LaunchedEffect
        when (state) {
            TableView.Sum.Gold -> {
                // Only the owner's badge gives haptic feedback; the flash plays for everyone.
                if (mine) haptics.lock()
                // Resetting to 0 first makes the flash start from zero even when an earlier one
                // was cut off partway. The full flash lasts 160 + 240 = 400 ms.
                flash.snapTo(0f)
                flash.animateTo(1f, tween(160))
                flash.animateTo(0f, tween(240))
            }
            TableView.Sum.Red -> {
                // Three right-left swings of 30 ms each take 180 ms, and the final settle to 0
                // adds 20 ms, for 200 ms in total.
                repeat(3) {
                    shake.animateTo(1f, tween(30))
                    shake.animateTo(-1f, tween(30))
                }
                shake.animateTo(0f, tween(20))
            }
            else -> {}
        }
    }

    // Returning after the effect keeps it in the composition, so a hidden badge still records
    // state and draws nothing.
    if (!show) return

    // Any Sum value other than Gold or Red falls to the dark fill with white text.
    val (fill, ink) = when (state) {
        TableView.Sum.Gold ->
            Brush.verticalGradient(listOf(Color(0xFFF8DE8C), Color(0xFFE0A928))) to Color(0xFF2A2110)
        TableView.Sum.Red ->
            Brush.verticalGradient(listOf(Color(0xFFF0485E), Color(0xFFB01C30))) to Color(0xFFFFFFFF)
        else ->
            Brush.verticalGradient(listOf(Color(0xFF2B2A30), Color(0xFF17161B))) to Color(0xFFFFFFFF)
    }

    // The column is 90 wide and centred on c; the disc is centred on c's height.
    val discX = c.x - 45f
    // The top edge sits half the disc's size above c.y, so the disc's centre is at c's height and
    // the label and dots hang below it.
    val discY = c.y - size / 2f
    Column(
        Modifier
            .at(s, discX, discY)
            .width(s.d(90f))
            .graphicsLayer { translationX = shake.value * 4.dp.toPx() * s.k },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The ring is drawn before the clip, so what it draws is not cut to the circle.
        Box(
            Modifier
                .size(s.d(size))
                .drawBehind { drawTotal21Ring(state, flash, s) }
                .shadow(s.d(5f), CircleShape)
                .clip(CircleShape)
                .background(fill)
                .semantics {
                    // Uses value, not displayed, so assistive tech reads the final total rather
                    // than a number partway through the count-up. For example, value 21 with label
                    // "You" reads "21 total: 21, You".
                    val count = value.toString()
                    contentDescription = if (label != null) "21 total: $count, $label" else "21 total: $count"
                },
            contentAlignment = Alignment.Center,
        ) {
            // Below 100 the text is 0.46 of the disc size and three digits drop to 0.36. With size
            // 56 that is 25.76 or 20.16 before s.sp.
            AppText(
                text = "${displayed}",
                color = ink,
                fontSize = s.sp(if (displayed < 100) 0.46f * size else 0.36f * size),
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = s.sp(-0.5f),
            )
        }

        // Optional label in a dark pill below the disc.
        if (label != null) {
            // The label text is tinted to match the disc's state.
            val pip = if (state == TableView.Sum.Gold) Color(0xFFF6DE97)
            else if (state == TableView.Sum.Red) Color(0xFFFFB3BD) else Color(0xFFF2C14E)
            Box(
                Modifier
                    .padding(top = s.d(5f))
                    .clip(RoundedCornerShape(s.d(9f)))
                    .background(Color(0x6B000000))
                    .padding(horizontal = s.d(8f), vertical = s.d(1.5f)),
            ) {
                // Kept to one line so a long label cannot push the dots further down.
                AppText(
                    text = label,
                    color = pip,
                    fontSize = s.sp(11.5f),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }

        // A row of `of` dots, the first `lit` of them filled.
        if (of > 0) {
            Row(
                Modifier.padding(top = s.d(5f)),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(s.d(4f)),
            ) {
                for (i in 0 until of) {
                    // With lit 2 and of 5, dots 0 and 1 are filled and dots 2 to 4 are hollow. A
                    // lit of at least of fills every dot, and a lit of 0 or less fills none.
                    val on = i < lit
                    Box(
                        Modifier
                            .size(s.d(9f))
                            .clip(CircleShape)
                            .then(
                                if (on)
                                    Modifier.background(
                                        Brush.radialGradient(
                                            colors = listOf(Color(0xFFFFF2C2), Color(0xFFF2C14E), Color(0xFFB98418)),
                                        ),
                                    )
                                else
                                    Modifier.background(Color(0x4D000000))
                                        .border(s.d(1.5f), Color(0x47FFFFFF), CircleShape),
                            ),
                    )
                }
            }
        }
    }
}

// -----------------------------------------------------------------------------
