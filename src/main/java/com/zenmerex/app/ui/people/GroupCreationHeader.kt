/*
 * Draws the top of a group creation screen: a header row with title and subtitle between optional
 * circular back and close buttons, and three dots marking the zero-based current step. Both
 * composables hold no state, and a null callback hides its button.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.Hue

// Header of the group creation flow, with optional back and close buttons.
@Composable
fun GroupCreationHeader(
    title: String,
    subtitle: String,
    onBack: (() -> Unit)?,
    onClose: (() -> Unit)?,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) CircleButton(Icons.AutoMirrored.Outlined.ArrowBack, "Назад", onBack)
        // weight(1f) gives the text all width the buttons leave, pinning the close button to the
        // right edge.
        Column(
            Modifier
                .weight(1f)
                .padding(horizontal = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the title is cut to one line with an ellipsis; the subtitle can wrap and grow
            // the row past its 60 dp minimum.
            AppText(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            AppText(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // subtle = true is passed only for the close button.
        if (onClose != null) CircleButton(Icons.Outlined.Close, "Закрыть", onClose, subtle = true)
    }
}

// Row of three step dots; the current step is drawn wider and in violet.
@Composable
internal fun GroupCreationSteps(step: Int) {
    // The label counts from one, so step 0 is announced as "Шаг 1 из 3".
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 10.dp)
            .semantics { contentDescription = "Шаг ${step + 1} из 3" },
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        for (index in 0 until 3) {
            // A step outside 0..2 matches no index, so every dot is drawn narrow in the outline
            // colour.
            val active = index == step
            val color = if (active) Hue.Violet.color() else MaterialTheme.colorScheme.outlineVariant
            // With CircleShape, 18 by 6 dp makes the active dot a pill and 6 by 6 dp makes
            // inactive dots circles.
            Box(
                Modifier
                    .width(if (active) 18.dp else 6.dp)
                    .height(6.dp)
                    .background(color, CircleShape)
            )
        }
    }
}
