package com.zenmerex.app.core.voice

import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Speech from a video: a round video's sound track is decoded and goes to the computer's transcript as 16 kHz mono WAV. */
@RunWith(RobolectricTestRunner::class)
class VideoSpeechTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun soundTrackBecomesTheTranscriptsWav() {
        val video = tmp.newFile("round-1.mp4")
        // Half a second of 32 kHz stereo, left 1000 and right 3000; the platform's decoder hands the samples through.
        val frames = ByteBuffer.allocate(16_000 * 4).order(ByteOrder.LITTLE_ENDIAN)
        repeat(16_000) { frames.putShort(1000).putShort(3000) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.path), MediaFormat.createAudioFormat("audio/test", 32_000, 2), frames.array())
        ShadowMediaCodec.addDecoder("audio/test", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })

        val wav = ByteBuffer.wrap(VoiceTranscriber.pcmCopy(video, tmp.newFile("voice.wav")).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(16_000, wav.getInt(24))
        assertEquals(1, wav.getShort(22).toInt())
        assertEquals(8_000 * 2, wav.getInt(40))
        assertEquals(2000, wav.getShort(44 + 2 * 4000).toInt())
    }
}
