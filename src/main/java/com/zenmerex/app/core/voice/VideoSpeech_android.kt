/*
 * Feeds the first audio track from MediaExtractor into a MediaCodec decoder and drains the decoded
 * PCM into a growing array. A single loop alternates the two sides. The decoded PCM is then passed
 * to PcmWav.speech with the final rate and channel count. The decoder and extractor are released
 * in the finally block on every exit path.
 */
package com.zenmerex.app.core.voice

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteOrder

// Decodes the first audio track of a media file to 16-bit PCM and keeps only its speech, at `to` Hz.
// A positive `limitSeconds` stops decoding once that much audio is in. Null when nothing usable came out.
fun videoSpeech(file: File, to: Int = 16_000, limitSeconds: Int = 0): ShortArray? {
    val extractor = MediaExtractor()
    var decoder: MediaCodec? = null
    return try {
        extractor.setDataSource(file.path)
        // If there is no audio track, the function returns null, and the finally block still
        // releases the extractor.
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: return null
        extractor.selectTrack(track)
        val format = extractor.getTrackFormat(track)
        var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // `also` stores the codec in `decoder`, so the finally block can release it even if
        // configure or start throws.
        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!).also { decoder = it }
        codec.configure(format, null, null, 0)
        codec.start()
        // The initial capacity holds 8 seconds of interleaved samples, for example 44100 × 2 × 8 =
        // 705600 shorts.
        var pcm = ShortArray(rate * channels * 8)
        var filled = 0
        val info = MediaCodec.BufferInfo()
        // Once end-of-stream has been queued, the loop stops asking for input buffers.
        var fed = false
        var starved = 0
        var done = false
        while (!done) {
            if (!fed)
                codec.dequeueInputBuffer(10_000).takeIf { it >= 0 }?.let { slot ->
                    val input = codec.getInputBuffer(slot)!!
                    val size = extractor.readSampleData(input, 0)
                    // A negative size means the extractor has no samples left.
                    if (size < 0)
                        codec.queueInputBuffer(slot, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            .also { fed = true }
                    else
                        codec.queueInputBuffer(slot, 0, size, extractor.sampleTime, 0)
                            .also { extractor.advance() }
                }
            // Negative codes other than the two handled here fall to `else`. They reset `starved`
            // and are otherwise ignored.
            when (val slot = codec.dequeueOutputBuffer(info, 10_000)) {
                MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // After the end of input has been queued, give up after 300 empty polls.
                    if (fed && ++starved > 300) done = true
                }
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The decoder's output format takes the place of the container values, both
                    // for the limit check and for the final conversion.
                    rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    starved = 0
                }
                else -> {
                    starved = 0
                    if (slot >= 0) {
                        codec.getOutputBuffer(slot)!!.run {
                            position(info.offset)
                            limit(info.offset + info.size)
                            // The output is read as 16-bit little-endian samples, covering only
                            // the bytes between offset and offset plus size.
                            val shorts = order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                            val remaining = shorts.remaining()
                            if (filled + remaining > pcm.size)
                                // The array grows to twice its size, or to exactly the size needed
                                // if that is larger.
                                pcm = pcm.copyOf(maxOf(pcm.size * 2, filled + remaining))
                            shorts.get(pcm, filled, remaining)
                            filled += remaining
                        }
                        codec.releaseOutputBuffer(slot, false)
                        // The limit is checked only after a whole buffer, so the result can exceed
                        // it. At 60 s, 24000 Hz mono, the threshold is 1,440,000 samples.
                        done = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                                || // Stop once the limit's worth of samples is in.
                                limitSeconds > 0 && filled >= limitSeconds * rate * channels
                    }
                }
            }
        }
        // Empty speech output becomes null.
        PcmWav.speech(pcm.copyOf(filled), rate, channels, to).takeIf(ShortArray::isNotEmpty)
    } catch (e: Exception) {
        // Undecodable input: no speech.
        null
    } finally {
        // Each release step is wrapped separately, so one that throws does not skip the others.
        runCatching { decoder?.stop() }
        runCatching { decoder?.release() }
        runCatching { extractor.release() }
    }
}
