/*
 * Draws a collapsible card whose title row carries a text button that flips between two labels.
 * The fold state is not held here: the caller passes showDetails in and receives the requested new
 * value through onToggleDetails. The two colour getters read the current Material theme, so they
 * can only be used inside composition.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton

/** Card with a title row and a show/hide toggle; [details] is shown only while unfolded. */
@Composable
internal fun FoldedCard(
    title: String,
    showDetails: Boolean,
    onToggleDetails: (Boolean) -> Unit,
    details: @Composable () -> Unit,
) {
    ProfileCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the title all the width left over after the button, which keeps the
            // toggle at the end of the row.
            AppText(
                title,
                modifier = Modifier.weight(1f),
                color = portraitText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The callback gets the negated current state, so the card only folds or unfolds if
            // the caller stores that value and passes it back in. The 48 dp minimum height keeps
            // the touch target usable.
            TextButton(
                onClick = { onToggleDetails(!showDetails) },
                modifier = Modifier.heightIn(min = 48.dp),
                colors = ButtonDefaults.textButtonColors(contentColor = portraitQuiet),
            ) {
                AppText(if (showDetails) "Скрыть" else "Показать")
            }
        }
        // While folded, the details are not composed at all, so any state remembered inside them
        // is lost when the card folds.
        if (showDetails) details()
    }
}

/**
 * These getters are composable because they read the colour scheme, so they change whenever the
 * theme does.
 */
internal val portraitText: Color
    @Composable get() = MaterialTheme.colorScheme.onSurface

internal val portraitQuiet: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
