package com.zenmerex.app.core.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class ImaAdpcmTest {
    private fun pcmWav(samples: ShortArray, rate: Int): ByteArray {
        val b = java.nio.ByteBuffer.allocate(44 + samples.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(samples.size * 2)
        samples.forEach { b.putShort(it) }
        return b.array()
    }

    /** A recording sent to the computer goes as a quarter-size ADPCM WAV and comes back close to what was said. */
    @Test fun voiceSurvivesTheRoundTrip() {
        val rate = 16000
        val tone = ShortArray(rate * 3 / 2 + 77) { (8000 * sin(2 * PI * 440 * it / rate)).toInt().toShort() }
        val wav = pcmWav(tone, rate)
        val adpcm = ImaAdpcm.compress(wav)
        assertEquals("RIFF", String(adpcm, 0, 4, Charsets.US_ASCII))
        assertTrue(adpcm.size < wav.size / 3)
        assertEquals(1.5, ImaAdpcm.seconds(adpcm), 0.01)
        val back = ImaAdpcm.decodeWav(adpcm)!!
        assertEquals(rate, back.rate)
        assertTrue(abs(back.samples.size - tone.size) <= 1)
        // The step size starts small and takes a few dozen samples to catch up with a loud start.
        val worst = (200 until tone.size).maxOf { abs(tone[it] - back.samples[it]) }
        assertTrue("largest error $worst", worst < 1200)
        assertNull(ImaAdpcm.decodeWav("not a wav".toByteArray()))
        assertEquals(tone.size, ImaAdpcm.readPcmWav(wav)!!.samples.size)
    }
}
