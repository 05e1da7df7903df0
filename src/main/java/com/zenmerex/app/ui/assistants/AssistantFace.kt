/*
 * Supplies two Compose pieces for an assistant profile: an enlarged avatar sized from the
 * available space, with scale and offset set by the caller, and a padded column card wrapped in
 * Group.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.Group

@Composable
internal fun AssistantFace(
    title: String,
    tagline: String,
    scale: Float,
    offset: Offset,
) {
    // Constraints are read after the 32dp side padding: with 360dp width and 500dp height, base is
    // 296dp and the avatar 236.8dp; an unbounded height still yields the width.
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The avatar takes 80% of the smaller side of the available space.
        val base = minOf(maxWidth, maxHeight)
        Box(
            modifier = Modifier
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    translationX = offset.x
                    translationY = offset.y
                }
                .semantics { contentDescription = "$title, крупно" },
        ) {
            AssistantAvatar(title, tagline, size = base * 0.8f)
        }
    }
}

@Composable
internal fun ProfileCard(content: @Composable ColumnScope.() -> Unit) {
    Group {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}
