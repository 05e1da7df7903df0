/*
 * Defines composable content blocks for the premium page. One lists each PREMIUM_PERKS entry as an
 * item row with a status tag. Another lists the PREMIUM_MAYBE entries dimmed and without tags. The
 * last shows a filled tag by itself.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.QuietTag
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.theme.LocalExtraColors

/**
 * Dividers go only between rows, since index 0 gets none; three perks give two dividers.
 */
val perkRowsLambda: @Composable ColumnScope.() -> Unit = {
    PREMIUM_PERKS.forEachIndexed { i, perk ->
        if (i > 0) RowDivider(true)
        // The trailing slot puts 12 dp of space before the tag. If perk.ready is true, the tag has
        // a check icon in the success colour; otherwise it is plain.
        ItemRow(
            title = perk.title,
            icon = perk.icon,
            iconHue = perk.hue,
            trailing = {
                Spacer(Modifier.width(12.dp))
                if (perk.ready) QuietTag("Доступно", icon = Icons.Outlined.Check, tint = LocalExtraColors.current.success)
                else QuietTag("Скоро")
            },
        )
    }
}

// Perks under consideration are shown dimmed.
val maybePerkRowsLambda: @Composable ColumnScope.() -> Unit = {
    PREMIUM_MAYBE.forEachIndexed { i, perk ->
        if (i > 0) RowDivider(true)
        // The 0.6 alpha on the wrapping Box dims the whole row, icon included.
        Box(Modifier.alpha(0.6f)) {
            ItemRow(
                title = perk.title,
                icon = perk.icon,
                iconHue = perk.hue,
            )
        }
    }
}

/**
 * This block has no ColumnScope receiver, so it fits any composable slot.
 */
val quietTagLambda: @Composable () -> Unit = {
    QuietTag("Скоро", large = true)
}
