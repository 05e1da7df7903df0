package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.voice.Speaker

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.roundToInt

private val sharedAvatarSprites = AvatarSpriteCache()

val LocalAvatarSprites = staticCompositionLocalOf { sharedAvatarSprites }

val LocalAvatarPause = staticCompositionLocalOf<suspend (Long) -> Unit> { { delay(it) } }

/**
 * Monotonic milliseconds, unaffected by wall-clock changes.
 */
fun avatarNow(): Long = System.nanoTime() / 1_000_000L

/**
 * Draws an assistant portrait. While visible, sprite sheets from the avatar pack are
 * animated; otherwise still poses are shown, falling back to the plain avatar.
 */
@Composable
fun AnimatedAvatarPortrait(
    name: String,
    original: String?,
    size: Dp,
    playback: AvatarPlayback,
    automatic: AssistantAvatars.Mood = AssistantAvatars.Mood.Neutral,
    enabled: Boolean,
    motion: Boolean,
    visible: Boolean,
    cache: AvatarSpriteCache = LocalAvatarSprites.current,
    modifier: Modifier = Modifier,
    packId: String = "hk47-demo",
    automaticExtra: String? = null,
) {
    val delay = LocalAvatarPause.current
    val platformRead = rememberAvatarAssets()
    val pack = remember(packId, enabled, original) {
        if (enabled) AssistantAvatars.floatingPack(packId, original) else null
    }
    // A fresh state object is made whenever the pack, visibility, cache or playback changes, which
    // restarts the effect below, so the old lease is closed before a new one is taken.
    val assetState = remember(pack, visible, cache, playback) {
        mutableStateOf<AvatarSpriteCache.Bundle?>(null)
    }
    // Holds a lease on the pack's assets for as long as this state is current.
    LaunchedEffect(assetState) {
        val avatarPack = pack
        if (avatarPack == null || !visible) {
            return@LaunchedEffect
        }
        val lease = cache.acquire(avatarPack, platformRead)
        try {
            assetState.value = lease.await()
            // Keeps the lease held until the effect is cancelled. The state is cleared before the
            // lease is closed so the bitmaps are not drawn after release, and this also happens if
            // cancellation hits during the await.
            awaitCancellation()
        } finally {
            assetState.value = null
            lease.close()
        }
    }
    val bundle = assetState.value
    val automaticSince = remember(automatic, playback) { playback.now() }
    var at by remember(playback) { mutableStateOf(playback.now()) }
    LaunchedEffect(playback, playback.revision, automatic, pack, motion, visible, bundle) {
        if (pack == null || !visible) {
            return@LaunchedEffect
        }
        while (isActive) {
            playback.expire(pack)
            at = playback.now()
            val frame = playback.frame(at, automatic, automaticSince, motion, visible, pack)
            // A sprite frame whose sheet has not loaded stops the loop. Because bundle is a key,
            // the loop restarts once the assets arrive.
            if (frame.index != null && bundle?.sprites?.containsKey(frame.pose) != true) break
            if (bundle?.poses?.containsKey(frame.pose) != true &&
                bundle?.sprites?.containsKey(frame.pose) != true
            ) break
            // A null nextMs marks a frame that never changes, so there is nothing left to
            // schedule.
            val nextMs = frame.nextMs ?: break
            delay(nextMs)
        }
    }
    val resolvedPack = pack ?: AssistantAvatars.pack("hk47-demo")!!
    val frame = playback.frame(at, automatic, automaticSince, motion, visible, resolvedPack)
        .let { current ->
            if (current.index == null || bundle?.sprites?.containsKey(current.pose) == true) current
            else {
                val preview = playback.preview
                val pose = if (preview?.animated == true) current.pose else automatic
                AvatarPlayback.Frame(pose)
            }
        }
    val sprite = frame.index?.let { bundle?.sprites?.get(frame.pose) }
    val phrase = frame.extra ?: automaticExtra?.takeIf {
        // The automatic phrase is used only for the plain automatic still, with no preview
        // running.
        playback.preview == null && frame.index == null && frame.pose == automatic
    }
    val stillPoses = bundle?.poses
    // Stills are tried in this order: the phrase's image, the frame's pose, then Neutral. If none
    // exists, the plain avatar is shown.
    val still = phrase?.let { bundle?.extras?.get(it) } ?: stillPoses?.get(frame.pose)
        ?: stillPoses?.get(AssistantAvatars.Mood.Neutral)
    val grade = phrase?.let { pack?.extraPoses?.get(it) } ?: frame.pose.title

    when {
        sprite != null && pack != null -> {
            val index = frame.index!!
            val description = "$name · ${frame.pose.title}"
            val drawSprite = pack.sprites.getValue(frame.pose)
            Box(modifier = modifier
                .size(size)
                .semantics { contentDescription = description }
                .drawBehind {
                    // Cells are laid out row by row. With 4 columns, a 64 px cell and index 6, the
                    // source offset is (128, 64).
                    val column = index % drawSprite.columns * drawSprite.cell
                    val row = index / drawSprite.columns * drawSprite.cell
                    drawImage(
                        sprite,
                        srcOffset = IntOffset(column, row),
                        srcSize = IntSize(drawSprite.cell, drawSprite.cell),
                        dstSize = IntSize(this.size.width.roundToInt(), this.size.height.roundToInt()),
                        filterQuality = FilterQuality.High,
                    )
                })
        }
        still != null -> FaceImage(
            image = still,
            contentDescription = "$name · $grade",
            modifier = modifier.size(size),
            filterQuality = FilterQuality.High,
        )
        else -> AssistantAvatar(name, original, size, modifier)
    }
}

/**
 * What an animated portrait shows over time: the automatic mood (looping its sprite sheet when the
 * pack has one) or a preview the user picked, which plays its sheet once and then ends. Compose
 * state, so portraits and sheets that read [preview] or [revision] follow it.
 */
class AvatarPlayback(private val clock: () -> Long = ::avatarNow) {
    /** A picked pose (or the pack's extra pose [extra]) shown since [since]; [animated] when it plays a sheet. */
    data class Preview(val pose: AssistantAvatars.Mood, val extra: String?, val since: Long, val animated: Boolean)

    /** One moment of the portrait: [index] is the sprite cell (null for a still); [nextMs] is null when nothing changes. */
    data class Frame(
        val pose: AssistantAvatars.Mood,
        val index: Int? = null,
        val nextMs: Long? = null,
        val extra: String? = null,
    )

    var preview: Preview? by mutableStateOf(null)
        private set

    /** Moves on every start or end of a preview, so running loops restart. */
    var revision: Int by mutableStateOf(0)
        private set

    fun now(): Long = clock()

    /** Shows [pose] now; it is animated when the portrait's pack has a sheet for it (see [expire]). */
    fun preview(pose: AssistantAvatars.Mood) {
        preview = Preview(pose, null, now(), animated = true)
        revision++
    }

    /** Shows the pack's extra still [id]. */
    fun previewExtra(id: String) {
        preview = Preview(AssistantAvatars.Mood.Neutral, id, now(), animated = false)
        revision++
    }

    /** Ends the preview, back to the automatic mood. */
    fun stop() {
        if (preview == null) return
        preview = null
        revision++
    }

    /** Ends a preview whose sheet in [pack] has played through once. */
    fun expire(pack: AssistantAvatars.Pack) {
        val current = preview ?: return
        if (current.extra != null) return
        val sprite = pack.sprites[current.pose] ?: return
        if (now() - current.since >= sprite.durationMs) stop()
    }

    /** The frame at [at]: the preview if one runs, else [automatic] (looping its sheet since [automaticSince]). */
    fun frame(
        at: Long,
        automatic: AssistantAvatars.Mood,
        automaticSince: Long,
        motion: Boolean,
        visible: Boolean,
        pack: AssistantAvatars.Pack,
    ): Frame {
        val current = preview
        val pose = current?.pose ?: automatic
        if (current?.extra != null) return Frame(pose, extra = current.extra)
        val sprite = pack.sprites[pose]?.takeIf { motion && visible && it.frames > 0 && it.frameMs > 0 }
            ?: return Frame(pose)
        val elapsed = (at - (current?.since ?: automaticSince)).coerceAtLeast(0)
        if (current != null && elapsed >= sprite.durationMs) return Frame(pose)
        val step = elapsed / sprite.frameMs
        return Frame(pose, (step % sprite.frames).toInt(), sprite.frameMs - elapsed % sprite.frameMs)
    }

    companion object {
        /** The mood a portrait takes by itself: speaking while its own speech plays, thinking while it works. */
        fun automatic(working: Boolean, tts: Speaker.State?, accountId: String?, sessionId: String?): AssistantAvatars.Mood {
            val speaking = tts is Speaker.State.Busy && tts.speaking && sessionId != null &&
                tts.sessionId == sessionId && (tts.accountId == null || tts.accountId == accountId)
            return when {
                speaking -> AssistantAvatars.Mood.Speaking
                working -> AssistantAvatars.Mood.Thinking
                else -> AssistantAvatars.Mood.Neutral
            }
        }
    }
}
