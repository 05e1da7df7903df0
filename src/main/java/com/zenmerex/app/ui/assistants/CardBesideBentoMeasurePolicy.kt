package com.zenmerex.app.ui.assistants

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

// Places the card and the bento side by side, each taking half of the width minus a gap;
// the card is made at least as tall as the bento.
internal object CardBesideBentoMeasurePolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints
    ): MeasureResult {
        // The content groups must come as card then bento, each with exactly one child, or
        // single() throws.
        val (card, bento) = measurables
        val gap = 14.dp.roundToPx()
        // With maxWidth 300 and gap 14, half is 143; a width narrower than the gap gives 0.
        val half = ((constraints.maxWidth - gap) / 2).coerceAtLeast(0)
        // The bento is measured first because its height becomes the card's minimum height.
        val bentoPlaceable = bento.single().measure(Constraints(minWidth = half, maxWidth = half))
        val cardPlaceable = card.single().measure(
            Constraints(minWidth = half, maxWidth = half, minHeight = bentoPlaceable.height)
        )
        return layout(constraints.maxWidth, maxOf(cardPlaceable.height, bentoPlaceable.height)) {
            cardPlaceable.place(0, 0)
            bentoPlaceable.place(half + gap, 0)
        }
    }
}
