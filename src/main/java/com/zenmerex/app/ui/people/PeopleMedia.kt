package com.zenmerex.app.ui.people

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.unit.IntSize

import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.ForwardOutcome
import com.zenmerex.app.ui.video.VideoSend
import com.zenmerex.app.ui.video.probeVideo

import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Largest avatar we send, in bytes. */
const val AVATAR_MAX_BYTES = 2_097_152

/** Largest avatar side, in pixels. */
const val AVATAR_MAX_SIDE = 1600

/** PNG screenshots below this side are sent as they are. */
const val PHOTO_MAX_SIDE = 2560

const val PHOTO_QUALITY = 87

const val PHOTO_THUMB_SIDE = 40

/** PNG screenshots up to this size are sent untouched. */
const val PNG_AS_IS_BYTES = 2_097_152L

/**
 * A photo made ready to send: decoded at most [PHOTO_MAX_SIDE] on its longer side, JPEG at
 * [PHOTO_QUALITY], with a [PHOTO_THUMB_SIDE] thumbnail. Null when [file] is not a readable image.
 */
fun preparePhoto(file: File): PreparedPhoto? {
    val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
    val image = decodeImageBytes(bytes, PHOTO_MAX_SIDE) ?: return null
    val jpeg = encodeJpeg(image, PHOTO_QUALITY) ?: return null
    val thumb = decodeImageBytes(jpeg, PHOTO_THUMB_SIDE)?.let { encodeJpeg(it, 70) } ?: return null
    return PreparedPhoto(jpeg, image.width, image.height, thumb)
}

/** JPEG bytes for an avatar from [file], or null if it can't be read. */
fun prepareAvatar(file: File): ByteArray? {
    val photo = preparePhoto(file) ?: return null
    // The prepared JPEG is reused only when it already fits both the side and byte limits;
    // otherwise it is decoded again at most AVATAR_MAX_SIDE wide and passed down the size ladder.
    if (maxOf(photo.width, photo.height) <= AVATAR_MAX_SIDE && photo.jpeg.size <= AVATAR_MAX_BYTES) return photo.jpeg
    val bitmap = decodeImageBytes(photo.jpeg, AVATAR_MAX_SIDE) ?: return null
    return prepareAvatar(bitmap)
}

/** Tries smaller sides and lower qualities until the avatar fits [AVATAR_MAX_BYTES]. */
fun prepareAvatar(image: ImageBitmap): ByteArray? {
    // Quality is lowered first and the side second. If 1280 px at quality 70 still exceeds 2 MiB,
    // the result is null. A failed encode stops the whole ladder instead of moving to the next
    // step.
    for ((side, quality) in listOf(AVATAR_MAX_SIDE to 82, AVATAR_MAX_SIDE to 70, 1280 to 70)) {
        val bytes = encodeJpeg(fitInto(image, side), quality) ?: return null
        if (bytes.size <= AVATAR_MAX_BYTES) return bytes
    }
    return null
}

/** Scales [image] down so that its longer side is at most [side]. */
private fun fitInto(image: ImageBitmap, side: Int): ImageBitmap {
    // For example, 4000x3000 fitted into 1600 gives a scale of 0.4 and a 1600x1200 bitmap. A scale
    // of 1 or more returns the same instance, so images are never enlarged.
    val scale = side.toFloat() / maxOf(image.width, image.height)
    if (scale >= 1f) return image
    // Very thin images would round to zero, such as 10000x1 scaled by 0.16. The minimum of 1 keeps
    // the bitmap valid.
    val width = (image.width * scale).roundToInt().coerceAtLeast(1)
    val height = (image.height * scale).roundToInt().coerceAtLeast(1)
    val bitmap = ImageBitmap(width, height)
    Canvas(bitmap).drawImageRect(
        image,
        dstSize = IntSize(width, height),
        paint = Paint().apply { filterQuality = FilterQuality.High },
    )
    return bitmap
}

/** Whether the file is a photo we can recompress: by MIME type if known, else by extension. */
fun isPhoto(mime: String?, name: String): Boolean {
    // A known MIME type decides alone, so "image/gif" is rejected even with a .jpg name.
    // Locale.ROOT keeps lowercasing independent of the device language.
    val type = mime?.lowercase(Locale.ROOT)
    if (type != null) {
        return type == "image/jpeg" || type == "image/png" || type == "image/webp" ||
            type == "image/heic" || type == "image/heif"
    }
    // A name without a dot gives an empty extension and is not treated as a photo.
    return name.substringAfterLast('.', "").lowercase(Locale.ROOT) in
        setOf("jpg", "jpeg", "png", "webp", "heic", "heif")
}

/** A file name without characters file systems reject, at most 120 characters long. */
fun safeName(name: String): String =
    name.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_").trim('.', ' ').take(120).ifBlank { "файл" }

/**
 * Uploads one file into the chat [sessionId]: resumes an earlier upload by
 * [identity] if one is given, recompresses photos (small PNG screenshots go
 * as they are) and compresses videos. [slot] keeps the same upload key when
 * a send is repeated.
 */
suspend fun sealIntoChat(
    client: HappierClient,
    sessionId: String,
    file: File,
    name: String,
    mimeType: String?,
    localId: String? = null,
    asFile: Boolean = false,
    slot: String = name,
    progress: (sent: Long, total: Long) -> Unit = { _, _ -> },
    identity: String? = null,
): PeopleFiles.Ref? = withContext(Dispatchers.IO) {
    // The key is built before the resume check, so a resumed upload and a fresh one look under the
    // same key.
    val key = chatSlot(sessionId, localId, slot)
    // Resume: maybe the file was already uploaded in a previous attempt.
    if (identity != null) resumeInChat(client, sessionId, localId, key, identity, progress)?.let { return@withContext it }
    // asFile skips recompression and sends the original bytes.
    val photo = if (!asFile && isPhoto(mimeType, name)) preparePhoto(file) else null
    when {
        // Full-quality PNG: small enough and worth preserving pixel-perfect.
        photo != null && screenshotAsIs(file, name, mimeType, photo) ->
            draftRef(name, "image/png", file.length(), PeopleFiles.Kind.Image,
                photo.width, photo.height, PeopleFiles.b64(photo.thumb))
                .let { ref -> client.putPeopleFile(sessionId, file, localId, key, identity, ref, progress).placed(ref) }
        photo != null -> {
            // A name without a dot keeps its whole text, so "photo" becomes "photo.jpg".
            val ref = draftRef("${name.substringBeforeLast('.')}.jpg", "image/jpeg", photo.jpeg.size.toLong(),
                PeopleFiles.Kind.Image, photo.width, photo.height, PeopleFiles.b64(photo.thumb))
            val jpeg = File.createTempFile("photo-", ".jpg").apply { writeBytes(photo.jpeg) }
            try {
                client.putPeopleFile(sessionId, jpeg, localId, key, identity, ref, progress).placed(ref)
            } finally {
                jpeg.delete()
            }
        }
        else -> {
            val video = MediaRefs.isVideo(name, mimeType)
            val round = MediaRefs.isRound(name)
            // Videos other than round ones are compressed before upload.
            val prepared = if (video && !asFile && !round) VideoSend.prepare(file) else null
            val upload = prepared ?: file
            // The probe reads the file actually uploaded, so dimensions and duration describe the
            // compressed copy when there is one.
            val probe = if (video && !asFile) probeVideo(upload, 320) else null
            // A video whose probe fails is sent as a plain File kind.
            val ref = if (probe != null)
                draftRef(
                    if (prepared != null) "${name.substringBeforeLast('.')}.mp4" else name,
                    if (prepared != null) "video/mp4" else mimeType ?: MediaRefs.mime(name),
                    upload.length(),
                    if (round) PeopleFiles.Kind.Round else PeopleFiles.Kind.Video,
                    probe.width.takeIf { it > 0 }, probe.height.takeIf { it > 0 },
                    probe.cover?.let { encodeJpeg(it, 72) }?.let { jpeg -> PeopleFiles.b64(jpeg) },
                    probe.durationMs.takeIf { it > 0 }?.toInt(),
                )
            else
                draftRef(name, mimeType, upload.length(), PeopleFiles.Kind.File)
            client.putPeopleFile(sessionId, upload, localId, key, identity, ref, progress).placed(ref)
                .also { if (video) VideoSend.done(file) }
        }
    }
}

/** Stable upload key within the chat: session, pending id and slot. */
fun chatSlot(sessionId: String, localId: String?, slot: String): String =
    "$sessionId/${localId ?: "-"}/$slot"

/** Reference of a file already uploaded under [slot] / [identity], or null. */
suspend fun resumeInChat(
    client: HappierClient,
    sessionId: String,
    localId: String?,
    slot: String,
    identity: String,
    progress: (sent: Long, total: Long) -> Unit = { _, _ -> },
): PeopleFiles.Ref? =
    when (val done = client.resumePeopleFile(sessionId, localId, slot, identity, progress, true)) {
        is PeopleFiles.Uploaded -> done.placed(done.meta ?: return null)
        else -> null
    }

/** A small PNG is taken for a screenshot and sent as it is. */
private fun screenshotAsIs(file: File, name: String, mimeType: String?, photo: PreparedPhoto): Boolean =
    (name.endsWith(".png", ignoreCase = true) || mimeType == "image/png") &&
        file.length() <= PNG_AS_IS_BYTES && maxOf(photo.width, photo.height) < PHOTO_MAX_SIDE

/**
 * Prepares an attachment for sending to the agent: photos are recompressed
 * when that makes them smaller, videos other than round ones are compressed.
 * Unlike [sealIntoChat] nothing is uploaded here.
 */
suspend fun prepareForAgent(
    draft: AttachmentDraft,
    progress: (Float) -> Unit = {},
    onNote: (String) -> Unit = {},
): ReadyFile = withContext(Dispatchers.IO) {
    // This is the fallback for asFile, unreadable photos, screenshots and failed video
    // compression.
    val plain = ReadyFile(draft.file, draft.name, draft.mimeType)
    if (draft.asFile) return@withContext plain
    val base = draft.name.substringBeforeLast('.', draft.name)
    when {
        isPhoto(draft.mimeType, draft.name) -> {
            val photo = preparePhoto(draft.file)
            // The original is kept when recompression would not make it strictly smaller.
            if (photo == null || screenshotAsIs(draft.file, draft.name, draft.mimeType, photo) ||
                photo.jpeg.size >= draft.file.length()
            ) plain
            else {
                // The copy sits next to the original under a derived name, and cleanup deletes it
                // after sending.
                val jpeg = File(draft.file.parentFile, "${draft.file.name}.send.jpg")
                jpeg.writeBytes(photo.jpeg)
                ReadyFile(jpeg, "$base.jpg", "image/jpeg", done = { jpeg.delete() })
            }
        }
        MediaRefs.isVideo(draft.name, draft.mimeType) && !MediaRefs.isRound(draft.name) -> {
            val out = VideoSend.prepare(draft.file, progress = progress, onNote = onNote)
                ?: return@withContext plain
            // Cleanup hands back the original file, not the compressed output.
            ReadyFile(out, "$base.mp4", "video/mp4", done = { VideoSend.done(draft.file) })
        }
        else -> plain
    }
}

/** Reference for [sealIntoChat] before the file is uploaded. */
private fun draftRef(
    name: String, mime: String?, size: Long, kind: PeopleFiles.Kind,
    width: Int? = null, height: Int? = null, thumb: String? = null, durationMs: Int? = null,
) = PeopleFiles.Ref("", "", name, mime, size, kind, width, height, thumb, durationMs)

/**
 * Forwards [ref] to the chat [target] through the people outbox. The result
 * names attachments that couldn't be forwarded; a later failure of the queued
 * send is reported to [onFailed].
 */
fun forwardToPerson(
    client: HappierClient,
    target: String,
    ref: ForwardRef,
    comment: String,
    hideSender: Boolean = false,
    onFailed: (ForwardOutcome) -> Unit = {},
): ForwardOutcome {
    val me = client.me.value
    val session = client.sessions.value[target]
    val targetName = session?.let { People.chatName(it, me?.id, client.names.value) } ?: "собеседник"
    val personRef = Forwards.forPerson(ref)
    // A queueing failure is returned at once, and onFailed is never called for it.
    val completion = try {
        PeopleOutbox.of(client).queueForward(target, personRef, comment, me?.name, hideSender)
    } catch (error: Exception) {
        return ForwardOutcome(false, "Не переслано: ${SendErrors.describe(error)}", false)
    }
    // This runs after the function has returned. Cancellation is not reported as a failure.
    completion.invokeOnCompletion { error ->
        if (error != null && error !is CancellationException) {
            onFailed(ForwardOutcome(false, "Не всё удалось переслать в «$targetName»: ${SendErrors.describe(error)}. Там можно повторить отправку", false))
        }
    }
    // Attachments that couldn't be included still count as a successful forward and are only
    // listed in the message.
    val failed = personRef.items.flatMap { it.unavailableAttachments }
    return if (failed.isEmpty()) ForwardOutcome(true, "Переслано: $targetName")
    else ForwardOutcome(true, "Переслано: $targetName. Не удалось приложить: ${failed.joinToString { it.name }}", partial = true)
}
