/*
 * Renders a small mock-up of a screen for one presence layout: a background fill, a rounded block
 * standing for content, and a face group placed according to the layout. Every face comes from
 * PresenceLayoutGroupFace, which shows an avatar when one is given and otherwise a circle in the
 * border colour. The emphasized flag enlarges most shapes and, for Comm, moves the face to the
 * other top corner.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.PresenceLayout

// Draws the preview of a presence layout inside a picture option box, choosing one of
// four layouts (face, pill, radio, comm).
@Composable
internal fun BoxScope.PresenceLayoutContent(
    brush: Brush,
    emphasized: Boolean,
    color: Color,
    layout: PresenceLayout,
    title: String?,
    subtitle: String,
    borderColor: Color,
    dotColor: Color,
) {
    // matchParentSize fits this fill to the box without making the box grow, so the gradient lies
    // behind everything drawn after it.
    Box(Modifier.matchParentSize().background(brush))
    // When emphasized, this content block shrinks from 62% by 62% of the box to 46% by 50%,
    // leaving room for the larger face.
    Box(
        Modifier
            .align(Alignment.TopStart)
            .padding(start = if (emphasized) 14.dp else 8.dp, top = if (emphasized) 10.dp else 14.dp)
            .fillMaxWidth(if (emphasized) 0.46f else 0.62f)
            .fillMaxHeight(if (emphasized) 0.50f else 0.62f)
            .background(color, RoundedCornerShape(5.dp))
    )
    // Each branch aligns its own Column in the parent box, so one face group is drawn per preview.
    when (layout) {
        PresenceLayout.Face -> Column(
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // title is passed as the avatar and subtitle as the name. The face is 36 dp when
            // emphasized and 30 dp otherwise.
            PresenceLayoutGroupFace(title, subtitle, borderColor, if (emphasized) 36.dp else 30.dp)
            if (emphasized) {
                // Only the emphasized Face preview gets this bar under the face.
                Box(Modifier.size(52.dp, 8.dp).background(color, RoundedCornerShape(4.dp)))
            }
        }
        // Modifier order matters: the outer padding keeps the pill off the edge, the background
        // paints the pill, and the inner 3 dp padding keeps the face and dots off its rim.
        PresenceLayout.Pill -> Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 4.dp)
                .background(color, RoundedCornerShape(10.dp))
                .padding(3.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PresenceLayoutGroupFace(title, subtitle, borderColor, 16.dp)
            Box(Modifier.size(7.dp).background(dotColor, CircleShape))
            Box(Modifier.size(7.dp).background(dotColor, CircleShape))
            // The last dot is larger and uses the theme's error colour, unlike the two dotColor
            // dots above it.
            Box(Modifier.size(9.dp).background(MaterialTheme.colorScheme.error, CircleShape))
        }
        PresenceLayout.Radio -> Column(
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 5.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Background, ring and padding are applied in that order, so the 2 dp ring lies within
            // the 3 dp margin around the face.
            Box(
                modifier = Modifier
                    .background(color, CircleShape)
                    .border(2.dp, borderColor, CircleShape)
                    .padding(3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                PresenceLayoutGroupFace(title, subtitle, borderColor, if (emphasized) 28.dp else 24.dp)
            }
            Box(Modifier.size(if (emphasized) 70.dp else 48.dp, 6.dp).background(color, RoundedCornerShape(3.dp)))
        }
        // Emphasized moves the column from the top-left to the top-right corner. The padding stays
        // the same.
        PresenceLayout.Comm -> Column(
            modifier = Modifier
                .align(if (emphasized) Alignment.TopEnd else Alignment.TopStart)
                .padding(start = 4.dp, top = 6.dp, end = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The frame is drawn at full size. The content is then clipped to a smaller rounded
            // shape 2 dp inside it, which gives an inset tile filled with color.
            Box(
                modifier = Modifier
                    .size(if (emphasized) 42.dp else 36.dp)
                    .border(1.5.dp, borderColor, RoundedCornerShape(8.dp))
                    .padding(2.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(color),
                contentAlignment = Alignment.Center,
            ) {
                // This asks for 40 or 34 dp, but only 38 or 32 dp remain inside the 2 dp padding.
                // The incoming constraints cap the size, so the face fills the tile.
                PresenceLayoutGroupFace(title, subtitle, borderColor, if (emphasized) 40.dp else 34.dp)
            }
            // The bar takes the tile's width, so the two line up.
            Box(Modifier.size(if (emphasized) 42.dp else 36.dp, 9.dp).background(color, RoundedCornerShape(3.dp)))
        }
    }
}

/** The face in a layout preview: the assistant's [avatar], or without one a circle of [primary]. */
@Composable
private fun PresenceLayoutGroupFace(avatar: String?, name: String, primary: Color, size: androidx.compose.ui.unit.Dp) {
    // Both branches use the same size, so the layout around the face keeps its shape whether or
    // not an avatar is present.
    if (avatar != null) com.zenmerex.app.ui.assistants.AssistantAvatar(name, avatar, size)
    else Box(Modifier.size(size).background(primary, CircleShape))
}
