package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.AttachmentDescriptor
import com.zenmerex.app.core.contracts.AttachmentHandle
import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.contracts.AttachmentProvenance
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.text.MarkdownImages
import com.zenmerex.app.ui.chat.BubbleAttachment
import com.zenmerex.app.ui.chat.InlineImages
import com.zenmerex.app.ui.chat.InlinePicture
import com.zenmerex.app.ui.chat.MediaCard
import java.io.File

private val AttachmentsMax = 420.dp

/**
 * Chat media for the message's attachments, leaving out those already shown in the
 * text ([inText]). Available images and videos make up the gallery.
 */
@Composable
fun rememberContentMedia(
    content: MessageContent,
    targetOf: (AttachmentHandle) -> FileTarget?,
    inText: Set<AttachmentHandle> = emptySet(),
): List<BubbleAttachment> {
    fun visual(kind: AttachmentKind) = kind == AttachmentKind.Image || kind == AttachmentKind.Video

    // The gallery takes every available image and video, including those left out via inText, so
    // opening one can move across all of them.
    val visuals = content.attachments.filter { visual(it.kind) && it.unavailable == null }
    val gallery = visuals.mapNotNull { targetOf(it.handle) }
    val items = content.attachments
        .filter { it.handle !in inText }
        .map { descriptor ->
            val target = targetOf(descriptor.handle)
            ChatMediaItem(
                key = descriptor.handle,
                name = descriptor.name,
                kind = when (descriptor.kind) {
                    AttachmentKind.Image -> FileKind.Image
                    AttachmentKind.Video -> FileKind.Video
                    else -> MediaRefs.kind(descriptor.name)
                },
                size = descriptor.sizeBytes,
                target = target,
                failure = descriptor.unavailable?.message,
                // Mentioned files show the folder they live in.
                detail = if (descriptor.provenance == AttachmentProvenance.Mentioned && target != null) {
                    folderOf(target)
                } else null,
            )
        }
    return rememberChatMedia(items, gallery)
}

/**
 * A card of chat media, as wide as the bubble up to [AttachmentsMax], aligned to the
 * sender's side. Empty → nothing.
 */
@Composable
fun AttachmentsCard(
    media: List<BubbleAttachment>,
    mine: Boolean,
    modifier: Modifier = Modifier,
) {
    // Returns before the box so a message without media takes no space.
    if (media.isEmpty()) return
    BoxWithConstraints(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = if (mine) Alignment.TopEnd else Alignment.TopStart,
    ) {
        MediaCard(
            mine = mine,
            media = media,
            maxWidth = minOf(maxWidth, AttachmentsMax),
        )
    }
}

/**
 * Resolves the message's attachments via [targetOf] and renders those not already
 * placed in the text ([inText]) in their own card below the bubble text.
 */
@Composable
fun ResolvedAttachments(
    content: MessageContent,
    targetOf: (AttachmentHandle) -> FileTarget?,
    mine: Boolean = false,
    modifier: Modifier = Modifier,
    inText: Set<AttachmentHandle> = emptySet(),
) {
    AttachmentsCard(
        media = rememberContentMedia(content, targetOf, inText),
        mine = mine,
        modifier = modifier.padding(top = if (mine) 0.dp else 8.dp),
    )
}

/**
 * The picture policy for a chat message: images referenced in place in [text] are
 * matched to the message's available image attachments and rendered inline as
 * thumbnails; their handles are returned so the attachments row can leave them out.
 */
@Composable
internal fun rememberMessagePictures(
    text: String,
    content: MessageContent?,
    targetOf: (AttachmentHandle) -> FileTarget?,
    webAtOnce: Boolean = true,
): MessagePictures {
    val attachments = content?.attachments.orEmpty()
    val images = attachments.filter { it.kind == AttachmentKind.Image && it.unavailable == null }
    // Values may be null when a handle does not resolve; the gallery drops those.
    val targets = images.associate { it.handle to targetOf(it.handle) }
    val gallery = images.mapNotNull { targets[it.handle] }
    val open = rememberOpenAmong(gallery)

    // Inline pictures render in the text; dedup excludes them from the
    // below-the-bubble row.
    val dedup = MarkdownImages.inPlace(text)
        .mapNotNull { url -> findMessagePicture(images, targets, url)?.first?.handle }
        .toSet()
    // Keyed on images, targets and the opener so the lambda is rebuilt when any of them change.
    val onPicture = remember(images, targets, open) {
        { url: String ->
            findMessagePicture(images, targets, url)?.let { (attachment, target) ->
                InlinePicture(
                    name = attachment.name,
                    width = null,
                    height = null,
                    draw = { mod: Modifier ->
                        MediaThumb(
                            target,
                            target.localPath?.let { File(it) },
                            0.dp,
                            target,
                            mod,
                        ) { open(target) }
                    },
                )
            }
        }
    }
    return MessagePictures(
        images = InlineImages(webAtOnce = webAtOnce, find = onPicture),
        inText = dedup,
    )
}

/** Match an in-place image URL to the attached picture it references (by file name,
 *  then by path suffix). Web images never match. */
private fun findMessagePicture(
    images: List<AttachmentDescriptor>,
    targets: Map<AttachmentHandle, FileTarget?>,
    url: String,
): Pair<AttachmentDescriptor, FileTarget>? {
    // Web URLs return null here, so they never become attachment thumbnails.
    if (MarkdownImages.isWeb(url)) return null
    // The URL is wrapped in image syntax so MediaRefs.extract parses it as a reference. If that
    // yields nothing, the raw URL is used.
    val ref = MediaRefs.extract("![]($url)").firstOrNull() ?: url
    val base = RemotePath.name(ref)
    // File names compare case-insensitively.
    val byName = images.filter { it.name.equals(base, true) && targets[it.handle] != null }
    // Strips one leading "~" then one ".", and turns backslashes into slashes. So "~/pics/a.png"
    // and "./pics/a.png" both become "/pics/a.png", compared against the target path with the same
    // slash normalization.
    val pathRef = ref.removePrefix("~").removePrefix(".").replace('\\', '/')
    // A single name match wins outright. With several same-named attachments, the one whose path
    // ends with the normalized reference is preferred, else the first. No name match gives null.
    // byName only holds attachments with a non-null target, so the !! lookups here and below find
    // one.
    val a = byName.singleOrNull()
        ?: byName.firstOrNull { targets[it.handle]!!.path.replace('\\', '/').endsWith(pathRef) }
        ?: byName.firstOrNull()
        ?: return null
    return a to targets[a.handle]!!
}
