/*
 * Provides two composables for step-by-step screens: a numbered step card that wraps any column
 * content, and a large code shown one character per tile. CodeDigits splits the code into groups
 * and reads the available width through BoxWithConstraints. It then gives every tile the same
 * size, so that all tiles plus the fixed gaps fit in one row, with no tile wider than MaxDigit.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * MaxDigit caps the tile width, DigitGap separates characters inside a group, and GroupGap
 * separates groups.
 */
private val MaxDigit = 52.dp
private val DigitGap = 8.dp
private val GroupGap = 18.dp

/** Карточка шага: номер + заголовок, ниже — содержимое. */
@Composable
fun StepCard(
    n: Int,
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = CardSurface(modifier.fillMaxWidth().padding(top = 10.dp)) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(26.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) {
                AppText(n.toString(), style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the title whatever width the badge and spacer leave, so a long
            // title stays inside the row instead of pushing past it.
            AppText(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
        }
        content()
    }
}

/**
 * Крупный код, разбитый на группы по пробелам и дефисам.
 * Каждый символ — отдельная плитка; размер плиток подбирается по ширине,
 * группы разделены увеличенным отступом.
 */
@Composable
fun CodeDigits(code: String, modifier: Modifier = Modifier) {
    // Trimming and dropping empty pieces keeps repeated separators from making empty groups, so "
    // 12 - 34 " yields ["12", "34"].
    val parts = code.trim().split(' ', '-').filter { it.isNotEmpty() }
    // Forcing at least 1 keeps the width division below from dividing by zero when the code is
    // blank.
    val total = parts.sumOf { it.length }.coerceAtLeast(1)
    val palette = raisedColor()
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth().clearAndSetSemantics {
            // clearAndSetSemantics replaces the tiles' own text, so screen readers hear the groups
            // joined by spaces rather than one tile at a time.
            contentDescription = "Код ${parts.joinToString(" ")}"
        },
        contentAlignment = Alignment.Center,
    ) {
        // For "123 456" there are 6 characters in 2 parts, so the gaps are 4 × 8 dp + 1 × 18 dp =
        // 50 dp.
        val gapsWidth = DigitGap * (total - parts.size) + GroupGap * (parts.size - 1).coerceAtLeast(0)
        // With maxWidth of 360 dp, (360 − 50) / 6 ≈ 51.7 dp, which is under the 52 dp cap and is
        // used as is.
        val size = minOf(MaxDigit, (maxWidth - gapsWidth) / total)
        Row(verticalAlignment = Alignment.CenterVertically) {
            parts.forEachIndexed { p, part ->
                if (p > 0) Spacer(Modifier.width(GroupGap))
                part.forEachIndexed { i, ch ->
                    if (i > 0) Spacer(Modifier.width(DigitGap))
                    Box(
                        Modifier.width(size).height(size * 1.3f)
                            .clip(RoundedCornerShape(size / 3.5f))
                            .background(palette),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The font size is 62% of the tile width, taking its dp value as sp.
                        AppText(ch.toString(), fontSize = (size.value * 0.62f).sp,
                            fontWeight = FontWeight.SemiBold, maxLines = 1)
                    }
                }
            }
        }
    }
}
