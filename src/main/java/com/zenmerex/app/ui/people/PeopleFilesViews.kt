/*
 * Compose views and helpers for files attached to people-chat messages. They turn messages into
 * viewer gallery items, load photos and GIFs with a blurred preview, and save attachments to the
 * device. They also draw voice-note waveforms, a strip of pending drafts, and covers or round
 * players for videos. Photo loading first checks the PeopleImages and GifPictures caches under a
 * key built from the server, account, session, blob and media version. On a miss, it fetches and
 * decodes on Dispatchers.IO and then stores the result. MediaLease objects held in Compose state
 * are closed when their key changes or the composable leaves.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.contracts.ActionFailureKind
import com.zenmerex.app.core.contracts.ActionOutcome
import com.zenmerex.app.core.contracts.MediaLease
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.FileNames
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.MessageAction
import com.zenmerex.app.ui.chat.viewerWhen
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.GifPictures
import com.zenmerex.app.ui.common.fromFile
import com.zenmerex.app.ui.common.rememberGifFrame
import com.zenmerex.app.ui.common.sideways
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.MediaReadException
import com.zenmerex.app.ui.files.acquireMedia
import com.zenmerex.app.ui.files.decodeImage
import com.zenmerex.app.ui.files.rememberFileActions
import com.zenmerex.app.ui.files.rememberMediaFile
import com.zenmerex.app.ui.files.savedPlace
import com.zenmerex.app.ui.video.RoundVideo
import com.zenmerex.app.ui.video.TranscribeAt
import com.zenmerex.app.ui.video.VideoCover
import com.zenmerex.app.ui.video.VideoCovers
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/** Read failures after which a shown full image is withdrawn. */
private val OWNER_REFUSES = setOf(
    ActionFailureKind.Deleted,
    ActionFailureKind.NotFound,
    ActionFailureKind.Forbidden,
    ActionFailureKind.Untrusted,
    ActionFailureKind.ScopeMismatch,
)

/** Photos, GIFs and non-round videos of [messages], in order, as viewer targets.
 *  Messages whose content isn't cached or resolved yet are skipped. */
internal fun peopleGallery(
    client: HappierClient,
    contents: SessionMessageContents,
    messages: List<People.Message>,
    nameOf: (People.Message) -> String,
    note: String? = null,
    /** Called before every message and every file, so the caller can stop the pass. */
    checkActive: () -> Unit = {},
): List<PeopleGalleryItem> = buildList {
    // Each early return below skips only the current message, so one unresolved message doesn't
    // stop the rest of the gallery.
    messages.forEach { message ->
        checkActive()
        val content = contents.shown(message.id)
            ?: return@forEach
        // Any outcome other than Completed skips the message, including a pending or failed one; a
        // Completed with a null value is skipped on the next line.
        val peelable = contents.resolveNow(content.message) as? ActionOutcome.Completed<MessageContent> ?: return@forEach
        val resolved = peelable.value ?: return@forEach
        contents.peopleFiles(resolved)
            .forEach { ref ->
                checkActive()
                // Keeps images and videos that aren't round. A video with isRound set, or any file
                // that is neither image nor video, is dropped here.
                if (!ref.isImage && !(ref.isVideo && !ref.isRound)) return@forEach
                // A missing sealed handle or a null target from the repository skips the file
                // without error.
                val handle = contents.sealedHandle(ref.blob, messageKey = message.id) ?: return@forEach
                val target = client.mediaRepository.target(contents, handle, note = note) ?: return@forEach
                // The copied target carries a "name · when" label, and a blank caption becomes
                // null. For example, a caption of "  " is stored as null.
                add(PeopleGalleryItem(
                    messageKey = message.id,
                    file = ref,
                    target = target.copy(
                        from = "${nameOf(message)} · ${viewerWhen(message.at)}",
                        caption = message.caption.ifBlank { null },
                    ),
                ))
            }
    }
}
/**
 * openedFile and SaveChatFile both use this name, so a fetched copy and a local save target point
 * to the same path.
 */
internal fun localName(ref: PeopleFiles.Ref): String =
    // Adds the extension the MIME type implies, so the saved file opens by type.
    FileNames.withExtension(safeName(ref.name), ref.mime)

/**
 * The path is dir/blob/localName, so files with the same name from different blobs get separate
 * folders. Any exception from peopleFileTo propagates to the caller.
 */
internal suspend fun openedFile(client: HappierClient, sessionId: String, ref: PeopleFiles.Ref, dir: File): File =
    withContext(Dispatchers.IO) {
        val file = File(File(dir, ref.blob), localName(ref))
        // Fetched only when there is no non-empty copy yet.
        if (!file.isFile || file.length() == 0L) {
            client.peopleFileTo(sessionId, ref, file)
        }
        file
    }

/**
 * Shows one attachment photo: the animated GIF frame if there is one, otherwise the full image,
 * otherwise a blurred thumbnail, with a spinner or failure icon on top while nothing full is
 * shown.
 */
@Composable
internal fun PeoplePhoto(
    client: HappierClient,
    sessionId: String,
    ref: PeopleFiles.Ref,
    modifier: Modifier,
    mediaTarget: FileTarget? = null,
    /** Without a media target, cached full images and GIFs are not reused. */
    requireMedia: Boolean = false,
    preparing: Boolean = false,
) {
    // Including server, account and session keeps the same blob under another account or session
    // from sharing a cached image. versionedKey adds the media version, so a new version misses
    // the cache.
    val cacheKey = "${client.creds.serverUrl}|${Accounts.idOf(client.creds)}|$sessionId|${ref.blob}"
    val media = mediaTarget?.media
    // Re-runs the load whenever the media repository reports a change.
    val changes = mediaTarget?.media?.repository?.changes?.collectAsState()?.value
    // The lease resets when media changes. The onDispose below reads the delegate at dispose time,
    // so it closes whichever lease was stored last.
    var lease by remember(media) { mutableStateOf<MediaLease?>(null) }
    DisposableEffect(media) { onDispose { lease?.close() } }
    val versionedKey = "$cacheKey|${media?.version.orEmpty()}"
    // With requireMedia and no target, the photo starts empty instead of showing a cached image.
    var full by remember(cacheKey, media) {
        mutableStateOf(
            if (mediaTarget == null && requireMedia) null else PeopleImages.get(versionedKey),
        )
    }
    // Keyed only by cacheKey, not media. Each load pass clears it at the start.
    var failed by remember(cacheKey) { mutableStateOf(false) }
    // Blurred thumbnail shown until the full image is there.
    val preview = remember(cacheKey) { ref.thumbBytes()?.let { decodeImageBytes(it, 96) } }
    // Follows the same rule as full: no cached animation when requireMedia is set and there is no
    // target.
    var gif by remember(cacheKey, media) {
        mutableStateOf(if (ref.isGif && (mediaTarget != null || !requireMedia)) GifPictures.cached(versionedKey) else null)
    }

    // While preparing is true nothing loads, so only the preview or spinner shows. Changes from
    // the repository re-run the effect.
    LaunchedEffect(cacheKey, media, changes, preparing) {
        if (preparing) return@LaunchedEffect
        failed = false
        val current = lease
        // A lease that has gone invalid drops the image, the animation and the cached GIF, so the
        // code below reloads from scratch.
        if (current != null && !current.valid) {
            lease?.close()
            lease = null; full = null; gif = null; GifPictures.forget(versionedKey)
        }
        // A GIF still needs its full bytes while its animation is missing.
        val animatedFullMissing = ref.isGif && gif == null
        // Nothing to do when a still image is already shown and either no target is needed or a
        // lease is already held.
        if (full != null && (mediaTarget == null || lease != null) && !animatedFullMissing) return@LaunchedEffect
        try {
            // A cached image with a target but no lease only acquires the lease to confirm the
            // media is readable, without decoding again. An invalid lease withdraws the image and
            // marks a failure.
            if (full != null && mediaTarget != null && !animatedFullMissing) {
                val readable = withContext(Dispatchers.IO) { acquireMedia(mediaTarget, null) }
                lease = readable
                if (!readable.valid) { full = null; gif = null; GifPictures.forget(versionedKey); failed = true }
                return@LaunchedEffect
            }
            // A mutable holder lets the IO block hand back the GIF frames alongside the decoded
            // image it returns.
            val animationBox = Ref.ObjectRef<GifPictures?>()
            val image = withContext(Dispatchers.IO) {
                when {
                    // With requireMedia, a target without a mimeType falls through to null and
                    // counts as a failure.
                    mediaTarget != null && (!requireMedia || mediaTarget.mimeType != null) ->
                        client.peopleFileHeld(sessionId, ref, mediaTarget) { file ->
                            if (ref.isGif) animationBox.element = GifPictures.fromFile(file, versionedKey)
                            // The GIF frames and the still image come from the same file inside
                            // the peopleFileHeld callback.
                            decodeImage(file, PeopleImages.DECODE_EDGE_PX)
                        }
                    // Without a target, and only when requireMedia is false, the file is fetched
                    // by session and ref alone.
                    !requireMedia -> client.peopleFileHeld(sessionId, ref, null) { file ->
                        if (ref.isGif) animationBox.element = GifPictures.fromFile(file, versionedKey)
                        decodeImage(file, PeopleImages.DECODE_EDGE_PX)
                    }
                    else -> null
                }
            }
            // The lease is checked again after the suspension, so a lease that went invalid turns
            // a successful decode into a failure.
            val visibleLease = lease
            if (image == null || (visibleLease != null && !visibleLease.valid)) {
                failed = true
                GifPictures.forget(versionedKey)
            } else {
                gif = animationBox.element
                // Stored under versionedKey, so later compositions with the same key start from
                // this image.
                PeopleImages.put(versionedKey, image)
                full = image
            }
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so a restarted or left effect stops instead of being marked
            // failed.
            throw failure
        } catch (readFailure: MediaReadException) {
            // For other failure kinds the previous image stays on screen; the failure icon appears
            // only when nothing is shown.
            failed = true
            // Refusals from the owner withdraw what was shown.
            if (readFailure.reason.kind in OWNER_REFUSES) {
                full = null; gif = null; GifPictures.forget(versionedKey)
            }
        } catch (_: Exception) {
            // Any other exception only sets failed, leaving any shown image as it is.
            failed = true
        }
    }

    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // An animated frame wins over the still image. The overlay below appears only when neither
        // is present.
        val animatedPicture = rememberGifFrame(gif)
        val shown = animatedPicture ?: full
        if (shown != null) Image(shown, ref.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else if (preview != null) Image(preview, ref.name, Modifier.fillMaxSize().blur(10.dp), contentScale = ContentScale.Crop)
        if (shown == null) {
            if (failed) Icon(Icons.Outlined.Image, "Фото не загрузилось", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            else CircularProgressIndicator(Modifier.size(22.dp), color = Color.White.copy(alpha = 0.9f), strokeWidth = 2.dp)
        }
    }
}

@Composable
internal fun LocalPhoto(file: File, modifier: Modifier) {
    // The path is the only key, so a file rewritten in place at the same path isn't decoded again.
    val cacheKey = file.path
    // Decoded once per file path.
    val bitmap = remember(cacheKey) { decodeImage(file, 640) }
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
        // When decoding returns null, only the placeholder icon is drawn.
        bitmap?.let { Image(it, file.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            ?: Icon(Icons.Outlined.Image, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

internal fun savedType(ref: PeopleFiles.Ref): String? =
    ref.mime ?: "image/*".takeIf { ref.isImage }

/**
 * Keeps a received attachment on the device. A file already kept under [savedBefore]
 * is only reported; otherwise the file is kept directly or handed to the save-as picker.
 */
@Composable
internal fun SaveChatFile(
    client: HappierClient,
    sessionId: String,
    ref: PeopleFiles.Ref,
    dir: File,
    /** Skip keeping and go straight to the save-as picker. */
    askWhere: Boolean = false,
    key: Any = ref.blob,
    /** Handle of an earlier save; when it is still there, that is reported instead of saving again. */
    savedBefore: String? = null,
    onKept: (String) -> Unit = {},
    /** Acquired first when given; otherwise the file is fetched into [dir]. */
    mediaTarget: FileTarget? = null,
    /** Fail when no media target is given. */
    requireMedia: Boolean = false,
    onDone: (message: String?, ok: Boolean) -> Unit,
) {
    // Without a media target, the local target points to the same dir/blob/localName path that
    // openedFile fills. It is remembered per blob.
    val target = mediaTarget
        ?: remember(ref.blob) { FileTarget.local(File(File(dir, ref.blob), localName(ref)), localName(ref), "", savedType(ref)) }
    // The long-running effect below calls the latest onDone, even if the caller recomposes with a
    // new lambda.
    val done by rememberUpdatedState(onDone)
    // The lease lives per key and is closed on key change or dispose, so the file stays readable
    // while the save-as picker may still use it.
    var heldLease by remember(key) { mutableStateOf<MediaLease?>(null) }
    DisposableEffect(key) { onDispose { heldLease?.close() } }
    val keeping = rememberFileActions(
        target = target,
        onCancel = { done(null, true) },
        onKept = { _, kept -> kept.handle?.let(onKept) },
        onNotice = { message -> done(message, !message.startsWith("Не ")) },
    )

    // Runs once per key. A new key starts a fresh save.
    LaunchedEffect(key) {
        try {
            // Throwing here routes the missing target through the same failure report as any other
            // error.
            if (requireMedia && mediaTarget == null)
                throw IllegalStateException("Сообщение или файл больше недоступны")
            // A receipt alone doesn't prove the saved file still exists.
            if (!askWhere && savedBefore != null) {
                // The existence check runs on Dispatchers.IO. When the earlier save is still
                // there, the effect reports its place and returns before any lease or fetch.
                val stillThere = withContext(Dispatchers.IO) { keeping.savedExists(savedBefore) }
                if (stillThere) {
                    done("Уже сохранено: ${savedPlace(savedBefore, target)}", true)
                    return@LaunchedEffect
                }
            }
            heldLease = mediaTarget?.let { withContext(Dispatchers.IO) { acquireMedia(it, null) } }
            // A leased file is used as it is. Otherwise openedFile fetches into dir unless a
            // non-empty copy already exists.
            val file = heldLease?.file ?: openedFile(client, sessionId, ref, dir)
            // askWhere forces the picker. A null result from keep also falls through to the
            // picker.
            val kept = if (askWhere) null else keeping.keep(file)
            if (kept == null) keeping.saveAs(file) // the picker reports its own outcome
            else {
                kept.handle?.let(onKept)
                done("Сохранено: ${kept.where}", true)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The "Не " prefix makes this failure consistent with how onNotice judges its
            // messages.
            done("Не сохранилось: ${ErrorText.of(e)}", false)
        }
    }
}

/** Voice-note level bars; bars up to [progress] are drawn in full [ink]. */
@Composable
internal fun Waveform(
    levels: ByteArray?,
    progress: Float,
    ink: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        // The bar count is the number of levels, or 40 when levels are null or empty. For example,
        // a width of 200 with 40 bars gives barWidth 5 and a drawn width of 3, which is centred
        // with a 1 px margin on each side.
        val bars = levels?.size?.takeIf { it > 0 } ?: 40
        val barWidth = size.width / bars
        val drawn = barWidth * 0.6f
        repeat(bars) { index ->
            val amplitude = (levels?.getOrNull(index)?.toInt()?.and(255) ?: 80) / 255f
            val height = (size.height * (0.15f + 0.85f * amplitude)).coerceAtLeast(3f)
            drawRoundRect(
                color = if ((index + 0.5f) / bars <= progress) ink else ink.copy(alpha = 0.4f),
                topLeft = Offset(
                    index * barWidth + (barWidth - drawn) / 2f, (size.height - height) / 2f,
                ),
                size = Size(drawn, height),
                cornerRadius = CornerRadius(drawn / 2f),
            )
        }
    }
}

/** Pending attachments, each removable before it's sent. */
@Composable
internal fun DraftStrip(
    drafts: List<AttachmentDraft>,
    onRemove: (AttachmentDraft) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scroll = rememberScrollState()
    // The row scrolls sideways through the remembered scroll state, so long draft lists stay on
    // one line.
    Row(
        modifier.fillMaxWidth().sideways(scroll).padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        drafts.forEach { draft ->
            Box(contentAlignment = Alignment.TopStart) {
                // Drafts that isPhoto accepts show a 64 dp thumbnail. All others show an icon with
                // a name cut to one line.
                if (isPhoto(draft.mimeType, draft.name)) {
                    LocalPhoto(draft.file, Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)))
                } else {
                    Row(
                        Modifier.clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Outlined.InsertDriveFile, null, Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(6.dp))
                        AppText(draft.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.widthIn(max = 140.dp))
                    }
                }
                // A remove button is overlaid at the top-end corner of each draft, whichever kind
                // it is.
                Box(
                    Modifier.align(Alignment.TopEnd).padding(2.dp).size(22.dp)
                        .clip(CircleShape).background(Color.Black.copy(alpha = .55f))
                        .clickable { onRemove(draft) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.Close, "Убрать", Modifier.size(14.dp), tint = Color.White)
                }
            }
        }
    }
}

/**
 * A file-video cover from the message's thumbnail; the file size stands in for the
 * duration when that is unknown.
 */
@Composable
internal fun PeopleVideoCover(ref: PeopleFiles.Ref, modifier: Modifier, busy: Boolean = false) {
    // The thumbnail is decoded once per blob with 480 as the edge argument.
    val preview = remember(ref.blob) { ref.thumbBytes()?.let { decodeImageBytes(it, 480) } }
    // busy passes a progress of 0; otherwise progress is null.
    VideoCover(preview, ref.durationMs?.toLong(), ref.name, modifier, progress = if (busy) 0f else null,
        label = if (ref.durationMs == null) PeopleFiles.sizeLabel(ref.size) else null)
}

@Composable
internal fun LocalVideoCover(file: File, name: String, modifier: Modifier) {
    // Starts from the cached probe and probes the file on Dispatchers.IO only when the cache
    // misses.
    var probed by remember(file.path) { mutableStateOf(VideoCovers.cached(file)) }
    LaunchedEffect(file.path) {
        if (probed == null) probed = withContext(Dispatchers.IO) { VideoCovers.of(file) }
    }
    VideoCover(probed?.cover, probed?.durationMs?.toLong(), name, modifier)
}

@Composable
internal fun PeopleRound(
    ref: PeopleFiles.Ref,
    mediaTarget: FileTarget?,
    play: PlayItem? = null,
    queue: () -> List<PlayItem> = { listOfNotNull(play) },
    transcribeAt: TranscribeAt? = TranscribeAt.Right,
    actions: () -> List<MessageAction>,
) {
    val preview = remember(ref.blob) { ref.thumbBytes()?.let { decodeImageBytes(it, 480) } }
    // The download's file, loading flag and fetch action drive RoundVideo below. Opening the video
    // hands over to download.fetch.
    val download = rememberMediaFile(mediaTarget, null, 2_097_152_000L)
    RoundVideo(download.file, preview, ref.durationMs?.toLong(),
        name = ref.name,
        progress = if (download.loading) -1f else null,
        onOpen = download::fetch,
        actions = actions,
        play = play,
        queue = queue,
        transcribeAt = transcribeAt)
}

@Composable
internal fun LocalRound(file: File, name: String) {
    // Same probe pattern as LocalVideoCover: the cache first, then one probe on Dispatchers.IO per
    // file path.
    var probed by remember(file.path) { mutableStateOf(VideoCovers.cached(file)) }
    LaunchedEffect(file.path) {
        if (probed == null) probed = withContext(Dispatchers.IO) { VideoCovers.of(file) }
    }
    RoundVideo(file, probed?.cover, probed?.durationMs?.toLong(), name)
}
