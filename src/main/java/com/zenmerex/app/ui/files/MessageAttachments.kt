/*
 * Converts message attachment references into chat media items and renders them, along with a
 * preview grid for generated images. rememberRefMedia classifies each reference as image, video or
 * another kind. It picks an open target from the remote path, or else from an existing local file,
 * and passes the image and video targets to rememberChatMedia as the gallery. MessageAttachments
 * feeds the result into AttachmentsCard, and GeneratedImages shows a counted label with thumbnails
 * that open among all targets.
 */
package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.ui.chat.BubbleAttachment
import com.zenmerex.app.ui.common.AppText
import java.io.File

@Composable
fun rememberRefMedia(items: List<AttachmentRef>): List<BubbleAttachment> {
    val ctx = LocalFileContext.current
    // Parsing is remembered per items list and file context, so disk existence checks rerun only
    // when either changes.
    val parsed = remember(items, ctx) {
        items.mapIndexed { index, ref ->
            val refFile = ref.localPath?.let(::File)?.takeIf { it.exists() }
            ChatMediaItem(
                key = "$index:${ref.path}:${ref.localPath}:${ref.name}",
                name = ref.name,
                kind = when {
                    ref.isImageRef() -> FileKind.Image
                    ref.isVideoRef() -> FileKind.Video
                    else -> MediaRefs.kind(ref.name)
                },
                size = ref.sizeBytes,
                target = ref.path?.let { ctx.target(raw = it, name = ref.name, size = ref.sizeBytes, mimeType = ref.mimeType) }
                    ?: refFile?.let { FileTarget.local(it, name = ref.name, mimeType = ref.mimeType) },
                local = refFile,
            )
        }
    }
    // Items without a target are dropped from the gallery.
    val media = parsed.filter { it.kind == FileKind.Image || it.kind == FileKind.Video }
    val gallery = media.mapNotNull { it.target }
    return rememberChatMedia(parsed, gallery)
}

private fun AttachmentRef.isImageRef(): Boolean =
    mimeType?.startsWith("image/") == true || MediaRefs.kind(name) == FileKind.Image

/**
 * Image detection takes precedence, so a ref is never both image and video.
 */
private fun AttachmentRef.isVideoRef(): Boolean =
    !isImageRef() && MediaRefs.isVideo(name, mimeType)

@Composable
fun MessageAttachments(items: List<AttachmentRef>, modifier: Modifier = Modifier) {
    AttachmentsCard(rememberRefMedia(items), true, modifier)
}

/** Превью сгенерированных изображений. */
@Composable
fun GeneratedImages(targets: List<FileTarget>, modifier: Modifier = Modifier) {
    // An empty list renders nothing, not even the label.
    if (targets.isEmpty()) return
    val openAmong = rememberOpenAmong(targets)
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(
            "Созданные изображения · ${targets.size}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            targets.forEach { t ->
                val size = if (targets.size == 1) 200.dp else 104.dp
                MediaThumb(t, null, size) { openAmong(t) }
            }
        }
    }
}
