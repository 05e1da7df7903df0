/*
 * Draws one row from two nested Compose rows. The outer row carries the optional call highlight
 * and the trailing receipt icon. The inner, weighted row holds the avatar, first name, message and
 * attachment. The received flag sets the inner row's opacity and the trailing icon's shape, tint
 * and spoken description. Every value comes from the parameters and the current Material color
 * scheme.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.raisedColor
import com.zenmerex.app.ui.people.PersonAvatar

// One peer in the history preview: avatar, first name, optional message or attachment,
// and an icon telling whether this peer receives it. A call row is highlighted.
@Composable
internal fun HistoryExampleRow(
    peer: TeamPeer,
    message: String?,
    file: ImageVector?,
    fileName: String? = null,
    received: Boolean,
    call: Boolean = false
) {
    // Read once so every tint below comes from the same theme.
    val scheme = MaterialTheme.colorScheme
    // The fill and the border both use this shape, so the highlight and its outline share the same
    // 13dp corners.
    val callShape = RoundedCornerShape(13.dp)
    // Background and border come before padding, so the highlight spans the full row and the 6dp
    // padding only moves the content inward. Merging descendant semantics lets accessibility
    // services read the name, message and receipt description as one item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 42.dp)
            .then(
                if (call) Modifier
                    .background(scheme.primary.copy(alpha = 0.12f), callShape)
                    .border(1.dp, scheme.primary.copy(alpha = 0.5f), callShape)
                else Modifier
            )
            .padding(horizontal = 6.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives this row all the width left after the 20dp icon, which keeps the icon at
        // the right edge. Only this inner row is dimmed to 0.44 when the peer does not receive the
        // item; the receipt icon keeps full opacity.
        Row(
            modifier = Modifier
                .weight(1f)
                .alpha(if (received) 1f else 0.44f),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PersonAvatar(peer.name, peer.id, size = 28.dp)
            // Only the text before the first space is shown, so "Anna Lee" becomes "Anna". A name
            // with no space is shown whole. The width is capped at 76dp and cut with an ellipsis.
            AppText(
                peer.name.substringBefore(' '),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.widthIn(max = 76.dp)
            )
            if (message != null) {
                // Weight with fill set to false lets the message shrink and ellipsize when space
                // runs short. It does not stretch to fill the leftover width when the message is
                // short.
                AppText(
                    message,
                    fontSize = 14.sp,
                    fontWeight = if (call) FontWeight.Bold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false)
                )
            }
            if (file != null) {
                // Without a file name the attachment is a bare 28dp tile, the same size as the
                // avatar. With a name it becomes a rounded chip that holds a small icon and the
                // name.
                if (fileName == null) {
                    IconTile(file, Hue.Blue, size = 28.dp)
                } else {
                    Row(
                        modifier = Modifier
                            .background(raisedColor(), RoundedCornerShape(8.dp))
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon gets no content description. The name text beside it is what
                        // the merged row reads out.
                        Icon(
                            file,
                            null,
                            modifier = Modifier.size(15.dp),
                            tint = scheme.onSurfaceVariant
                        )
                        AppText(
                            fileName,
                            color = scheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
        // The content description switches with the same received flag as the icon and tint, so
        // sight and speech always agree.
        Icon(
            if (received) Icons.Filled.CheckCircle else Icons.Outlined.Block,
            if (received) "Получит" else "Не получит",
            modifier = Modifier.size(20.dp),
            tint = if (received) scheme.primary else scheme.outline
        )
    }
}
