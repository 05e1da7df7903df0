/*
 * Plays mono 16-bit PCM chunks through one streaming AudioTrack, which is rebuilt whenever the
 * sample rate changes. play blocks while writing and counts the frames it hands over in written.
 * drain sleeps until the playback head reaches that count, and playedFrames reports the head
 * position. stop may be called from another thread: it nulls track first, and play and drain keep
 * comparing track with the instance they started with, so they return once it changes.
 */
package com.zenmerex.app.core.voice

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.max

class AndroidAudioPlayer(private val usage: Int = AudioAttributes.USAGE_MEDIA) : AudioPlayer {

    @Volatile private var track: AudioTrack? = null
    private var rate = 0
    private var written = 0L // frames accepted — > head ⇔ audio still ahead
    @Volatile private var level = 1f

    private fun trackFor(rate: Int): AudioTrack {
        // A matching rate reuses the open track; any other rate releases it through stop before
        // building a new one.
        val current = track.takeIf { this.rate == rate }
        if (current != null) return current
        stop()
        val min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val created = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(max(min, rate)) // ≥ 0,5 с при моно PCM16
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // A new track starts at full volume, so a lowered level set earlier through gain has to be
        // reapplied here.
        if (level < 1f) runCatching { created.setVolume(level) }
        created.play()
        track = created
        this.rate = rate
        written = 0
        return created
    }

    override fun play(pcm: ShortArray, rate: Int) {
        val t = trackFor(rate)
        var off = 0
        // The identity check ends the loop once stop has replaced the track, leaving the rest of
        // the chunk unwritten.
        while (off < pcm.size && track === t) {
            val n = try {
                t.write(pcm, off, pcm.size - off) // блокируется, пока буфер не примет
            } catch (e: IllegalStateException) {
                // stop() из другого потока перехватил write() уже после проверки —
                // ошибочный хвост без записи, а не сбой воспроизведения.
                if (track !== t) return
                throw e
            }
            if (n <= 0) return // stop()/ошибка прервали запись — хвост просто теряется
            off += n
        }
        written += pcm.size
    }

    override fun drain() {
        val t = track ?: return
        // Ждём, пока голова воспроизведения не дойдёт до записанных фреймов.
        while (track === t && (t.playbackHeadPosition.toLong() and 0xFFFFFFFFL) < written) {
            Thread.sleep(50)
        }
    }

    override fun playedFrames(): Long? =
        track?.let { runCatching { it.playbackHeadPosition.toLong() and 0xFFFFFFFFL }.getOrNull() }

    override fun gain(level: Float) {
        this.level = level.coerceIn(0f, 1f)
        track?.let { runCatching { it.setVolume(this.level) } }
    }

    override fun stop() {
        val t = track ?: return
        track = null
        runCatching { t.pause(); t.flush() }
        runCatching { t.release() }
    }
}
