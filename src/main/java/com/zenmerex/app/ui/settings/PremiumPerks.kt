/*
 * One composable draws a whole perk list, and the soon flag switches every row at once between a
 * tagged, full-opacity form and a dimmed, tagless one.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.QuietTag
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.theme.LocalExtraColors

/**
 * The rows of [perks], divided. Available ones carry a tag, ready or «Скоро» in [hue]; [soon]
 * perks (still in question) are dimmed and untagged.
 */
@Composable
fun PERKS(perks: List<Perk>, hue: Hue, soon: Boolean) {
    // Index 0 gets no divider, so dividers sit only between rows: three perks give two.
    perks.forEachIndexed { i, perk ->
        if (i > 0) RowDivider(true)
        // Alpha on the wrapping Box dims the whole row, icon included; the plain Modifier leaves
        // other rows untouched.
        Box(if (soon) Modifier.alpha(0.6f) else Modifier) {
            ItemRow(
                title = perk.title,
                icon = perk.icon,
                iconHue = perk.hue,
                trailing = if (soon) null else {
                    {
                        // The spacer keeps 12 dp between the title and the tag.
                        Spacer(Modifier.width(12.dp))
                        // A ready perk gets the check tag in the success colour whatever the hue;
                        // hue tints only the «Скоро» tag.
                        if (perk.ready) QuietTag("Доступно", icon = Icons.Outlined.Check, tint = LocalExtraColors.current.success)
                        else QuietTag("Скоро", tint = hue.color())
                    }
                },
            )
        }
    }
}
