/*
 * Renders a set of attachment chips inside a flow row. Each chip shows an icon chosen by MIME
 * type, the attachment name on one line, and, when known, a size string from formatBytes.
 * formatBytes is public, so other callers can reuse the same byte-to-text scaling.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.ui.common.AppText

/**
 * The FlowRowScope receiver means this can only be called inside a FlowRow's content. Each Surface
 * becomes a direct child of that row, so the chips wrap as a group.
 */
@Composable
private fun FlowRowScope.AttachmentChips(list: List<AttachmentRef>) {
    for (attachment in list) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
        ) {
            Row(
                Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null mimeType yields null, which is not equal to true, so it gets the file
                // icon. "image/png" gets the image icon.
                val isImage = attachment.mimeType?.startsWith("image/") == true
                Icon(
                    if (isImage) Icons.Outlined.Image else Icons.AutoMirrored.Outlined.InsertDriveFile,
                    null,
                    Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(6.dp))
                Column {
                    AppText(
                        attachment.name,
                        style = MaterialTheme.typography.labelLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // When sizeBytes is null, the size line is left out and the chip shows only
                    // the name.
                    attachment.sizeBytes?.let {
                        AppText(
                            formatBytes(it),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Picks the unit by fixed 1024-based thresholds. 512 gives "512 Б". Any negative value also falls
 * into this first branch.
 */
fun formatBytes(b: Long): String = when {
    b < 1024 -> "$b Б"
    // 2048 gives "2 КБ" and 1572864 gives "1.5 МБ". String.format uses the default locale, so the
    // decimal separator can differ between devices.
    b < 1024 * 1024 -> "${"%.0f".format(b / 1024.0)} КБ"
    else -> "${"%.1f".format(b / 1024.0 / 1024.0)} МБ"
}
