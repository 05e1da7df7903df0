package com.zenmerex.app.ui.video

import android.os.Looper
import com.zenmerex.app.ui.files.FileTarget
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** A video plays on the platform engine and keeps playing in the floating mini window after its viewer closes. */
@RunWith(RobolectricTestRunner::class)
class VideoMiniTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun clear() = VideoHost.closeMini()

    private fun video(name: String, ms: Int) = tmp.newFile(name).also {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.path), ShadowMediaPlayer.MediaInfo(ms, 10))
    }

    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun videoPlaysAndMinimizes() {
        val file = video("round.mp4", 12_000)
        val (engine, lease) = VideoHost.engineFor("k1", file)
        engine.play()
        idle()
        val s = engine.state.value
        assertTrue(s.ready)
        assertTrue(s.playing)
        assertEquals(12_000L, s.durationMs)

        // Closing the viewer minimizes it: the same engine plays on, and opening the file again gets it back.
        VideoHost.toMini(VideoHost.Mini("k1", engine, FileTarget.local(file), file, lease))
        assertNotNull(VideoHost.mini.value)
        assertSame(engine, VideoHost.engineFor("k1", file).first)
        assertEquals(null, VideoHost.mini.value)

        // A second video minimized replaces the first, which is released.
        VideoHost.toMini(VideoHost.Mini("k1", engine, FileTarget.local(file), file, null))
        val other = video("other.mp4", 3_000)
        val (second, _) = VideoHost.engineFor("k2", other)
        assertNotSame(engine, second)
        VideoHost.toMini(VideoHost.Mini("k2", second, FileTarget.local(other), other, null))
        assertFalse(engine.state.value.playing)
        engine.play()
        assertFalse(engine.state.value.playing)
    }

    /** A file the platform can't open shows an error instead of playing. */
    @Test fun unreadableVideoReportsError() {
        val file = tmp.newFile("broken.mp4")
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.path), java.io.IOException("bad file"))
        val engine = openVideoEngine(file)
        engine.play()
        idle()
        assertFalse(engine.state.value.playing)
        assertTrue(engine.state.value.error!!.contains("bad file"))
        engine.release()
    }
}
