/*
 * Plays one local file at a time through MediaPlayer while holding audio focus. open releases any
 * earlier player and prepares a new one synchronously, play takes focus and starts playback, and
 * completion or release hands focus back. The speed is kept in desiredSpeed and pushed to the
 * player on play, or at once while playing. ended is a flag that the completion listener sets and
 * that play, seekTo and a new open clear.
 */
package com.zenmerex.app.core.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import java.io.File

class AndroidPlayerEngine(context: Context) : PlayerEngine {
    private val audio = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var player: MediaPlayer? = null
    private var focus: AudioFocusRequest? = null
    private var desiredSpeed = 1.0f
    /**
     * Volatile because it is written from the completion callback and read through ended().
     */
    @Volatile private var ended = false
    private var current: PlayKind = PlayKind.Music

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            // Only full or transient loss pauses, through NowPlaying, while ducking and focus gain
            // are ignored.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> NowPlaying.pause()
            else -> Unit
        }
    }

    override fun open(file: File, kind: PlayKind): Long {
        release()
        // Must be set before attributes() runs below, since the content type is chosen from
        // current.
        current = kind

        val active = MediaPlayer()
        try {
            active.setAudioAttributes(attributes())
            active.setDataSource(file.path)
            active.setOnCompletionListener {
                ended = true
                // Hand the floor back the moment the item finishes.
                abandonFocus()
            }
            active.prepare()
        } catch (t: Throwable) {
            // A file that fails to set up or prepare is freed and the error rethrown, leaving
            // player null from the earlier release().
            active.release()
            throw t
        }
        ended = false
        player = active
        // MediaPlayer reports -1 when the duration is unknown, which is returned as 0.
        return active.duration.toLong().coerceAtLeast(0)
    }

    private fun attributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(
                if (current == PlayKind.Voice) AudioAttributes.CONTENT_TYPE_SPEECH
                else AudioAttributes.CONTENT_TYPE_MUSIC
            )
            .build()

    override fun play() {
        val active = player ?: return
        // Without focus the player stays paused and ended is left untouched.
        if (!takeFocus()) return

        ended = false
        runCatching { active.playbackParams = PlaybackParams().setSpeed(desiredSpeed).setPitch(1f) }
        if (!active.isPlaying) active.start()
    }

    override fun pause() {
        runCatching {
            val active = player ?: return
            if (active.isPlaying) active.pause()
        }
    }

    override fun seekTo(ms: Long) {
        val active = player ?: return
        ended = false
        active.seekTo(ms, MediaPlayer.SEEK_CLOSEST)
    }

    override fun setSpeed(speed: Float) {
        desiredSpeed = PlaybackSpeed.clamp(speed)
        val active = player ?: return
        // When not playing, the speed is applied by the next play().
        if (active.isPlaying) runCatching { active.playbackParams = PlaybackParams().setSpeed(desiredSpeed).setPitch(1f) }
    }

    override fun positionMs(): Long = runCatching { player?.currentPosition?.toLong() }.getOrNull() ?: 0L

    override fun ended(): Boolean = ended

    override fun release() {
        player?.let { active ->
            runCatching { active.reset() }
            runCatching { active.release() }
        }
        player = null
        abandonFocus()
    }

    private fun takeFocus(): Boolean {
        val request = focus ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attributes())
            .setOnAudioFocusChangeListener(focusListener)
            .build()
            .also { focus = it }
        // Any result other than failed counts as granted, and the request is kept so abandonFocus
        // can return that same object.
        return audio.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_FAILED
    }

    private fun abandonFocus() {
        focus?.let { request ->
            runCatching { audio.abandonAudioFocusRequest(request) }
        }
        focus = null
    }
}
