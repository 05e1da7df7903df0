package com.zenmerex.app.ui.video

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Surface
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Opens the platform's video engine (MediaPlayer) over [file]; it prepares at once and plays when asked. */
fun openVideoEngine(file: File): VideoEngine = PlatformVideoEngine(file)

/**
 * [VideoEngine] over the platform's MediaPlayer. Frames go to the surface a [VideoSurface] attaches;
 * the position is sampled on the main thread while playing. Called on the main thread.
 */
internal class PlatformVideoEngine(file: File) : VideoEngine {
    private val player = MediaPlayer()
    private val main = Handler(Looper.getMainLooper())
    private val _state = MutableStateFlow(VideoState())
    override val state: StateFlow<VideoState> = _state
    private var prepared = false
    private var released = false
    /** Play was asked before the file was ready. */
    private var wanted = false
    private var speed = 1f

    private val sample = object : Runnable {
        override fun run() {
            if (released || !prepared) return
            _state.update { it.copy(positionMs = player.currentPosition.toLong()) }
            if (player.isPlaying) main.postDelayed(this, 200)
        }
    }

    init {
        player.setOnPreparedListener {
            prepared = true
            _state.update { it.copy(ready = true, durationMs = player.duration.coerceAtLeast(0).toLong()) }
            if (wanted) play()
        }
        player.setOnVideoSizeChangedListener { _, w, h -> _state.update { it.copy(width = w, height = h) } }
        player.setOnCompletionListener {
            _state.update { it.copy(playing = false, ended = true, positionMs = it.durationMs) }
        }
        player.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> _state.update { it.copy(buffering = true) }
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> _state.update { it.copy(buffering = false) }
            }
            false
        }
        player.setOnErrorListener { _, what, extra ->
            _state.update { it.copy(playing = false, error = "Видео не воспроизводится ($what/$extra)") }
            true
        }
        try {
            player.setDataSource(file.path)
            player.prepareAsync()
        } catch (e: Exception) {
            _state.update { it.copy(error = "Видео не открылось: ${e.message ?: file.name}") }
        }
    }

    /** Where the frames go; null detaches. */
    fun attach(surface: Surface?) {
        if (!released) runCatching { player.setSurface(surface) }
    }

    override fun play() {
        if (released) return
        if (!prepared) { wanted = true; return }
        if (_state.value.ended) { player.seekTo(0); _state.update { it.copy(ended = false, positionMs = 0) } }
        runCatching { player.playbackParams = player.playbackParams.setSpeed(speed) }
        player.start()
        _state.update { it.copy(playing = true) }
        main.removeCallbacks(sample)
        main.post(sample)
    }

    override fun pause() {
        wanted = false
        if (released || !prepared) return
        if (player.isPlaying) player.pause()
        _state.update { it.copy(playing = false, positionMs = player.currentPosition.toLong()) }
    }

    override fun seekTo(ms: Long) {
        if (released || !prepared) return
        player.seekTo(ms.toInt())
        _state.update { it.copy(positionMs = ms, ended = false) }
    }

    /** Applied at once while playing; MediaPlayer would start a paused file on a speed change, so a paused one takes it on play. */
    override fun setSpeed(speed: Float) {
        this.speed = speed
        if (!released && prepared && player.isPlaying) runCatching { player.playbackParams = player.playbackParams.setSpeed(speed) }
    }

    override fun setVolume(volume: Float) {
        if (released) return
        player.setVolume(volume, volume)
        _state.update { it.copy(volume = volume) }
    }

    override fun setLooping(looping: Boolean) {
        if (!released) player.isLooping = looping
    }

    override fun release() {
        if (released) return
        released = true
        main.removeCallbacks(sample)
        runCatching { player.release() }
        _state.update { it.copy(playing = false) }
    }
}
