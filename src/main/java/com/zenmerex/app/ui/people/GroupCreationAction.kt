/*
 * Draws the people screen's group-creation controls. GroupCreationAction puts a right-aligned pill
 * button in a padded row, or a small spinner in its place while busy. PickerCard either hands its
 * title and content to PeopleCard or, in creation mode, draws its own label and card surface,
 * whose fill and outline depend on the app tokens' dark flag.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.theme.LocalAppTokens

// Group creation controls of the people screen: an action button (or busy
// spinner) and a picker card that wraps its content.
@Composable
fun GroupCreationAction(title: String, onClick: () -> Unit, enabled: Boolean, icon: ImageVector? = null, fullWidth: Boolean = false, busy: Boolean = false) {
    // Full-width buttons are violet and others blue; the hue's deep shade becomes the container
    // color, with white content.
    val hue = if (fullWidth) Hue.Violet else Hue.Blue
    // CenterEnd keeps the spinner and a non-full-width button at the right edge, while a
    // full-width button fills the row.
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.CenterEnd) {
        // While busy the button is not composed at all, so onClick cannot fire whatever enabled
        // is.
        if (busy) {
            CircularProgressIndicator(Modifier.size(26.dp))
        } else {
            PillButton(
                title = title,
                onClick = onClick,
                modifier = if (fullWidth) Modifier.fillMaxWidth() else Modifier,
                size = ButtonSize.Large,
                leadingIcon = icon,
                enabled = enabled,
                colors = ButtonDefaults.buttonColors(containerColor = hue.deep, contentColor = Color.White),
                pillShape = true,
            )
        }
    }
}

@Composable
fun PickerCard(title: String?, creation: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // Outside creation mode PeopleCard gets the title, the same bottom padding and the content
    // unchanged.
    if (!creation) {
        PeopleCard(title, Modifier.padding(bottom = 12.dp), content)
        return
    }
    Column(Modifier.padding(bottom = 12.dp)) {
        if (title != null) {
            AppText(title, Modifier.padding(start = 16.dp, bottom = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        val t = LocalAppTokens.current
        // Missing tokens (null) count as light theme.
        val dark = t?.dark == true
        val cs = MaterialTheme.colorScheme
        // Dark theme uses the scheme's container color with a thin outline instead of the kit card color
        val fill = if (dark) cs.surfaceContainerHigh else cardColor()
        // The outline uses peopleCardShape, the same shape passed to CardSurface, so the border
        // follows the card's corners.
        val border = if (dark) Modifier.border(0.5.dp, cs.outlineVariant, peopleCardShape) else Modifier
        CardSurface(modifier = Modifier.fillMaxWidth().then(border), shape = peopleCardShape, color = fill) {
            // Content is a ColumnScope lambda, so it needs this Column as its receiver.
            Column(content = content)
        }
    }
}
