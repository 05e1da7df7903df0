/*
 * Plays a file through a VideoEngine behind the PlayerEngine interface, and queues every engine
 * call onto the main thread. open releases the previous engine, builds a new one and publishes it
 * to RoundPlayback. The other controls act on whichever engine is current when their queued block
 * runs. Position, duration and ended come from the engine's state flow and read 0, 0 and false
 * while no engine exists.
 */
package com.zenmerex.app.ui.video

import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.core.player.PlayerEngine
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 濱靠檔放映機：以 openVideoEngine 開檔（不循環、音量 1、沿用目前速度），
 * 開好的 VideoEngine 經 [RoundPlayback] 共享出去。對 VideoEngine 的操作一律派到主緒。
 */
class RoundEngine : PlayerEngine {

    // 派工走主緒循序（呼叫端不一定在主緒）。
    private val main = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private fun onMain(block: () -> Unit) { main.launch { block() } }

    /**
     * video is read from any thread. made is touched only inside main-thread blocks, and it is the
     * engine that drop must release.
     */
    @Volatile private var video: VideoEngine? = null
    private var made: VideoEngine? = null
    @Volatile private var speed = 1f

    override fun open(file: File, kind: PlayKind): Long {
        // Until the queued block runs, readers see 0, 0 and false rather than the previous file's
        // state.
        video = null
        onMain {
            made?.let { drop(it) }
            val v = openVideoEngine(file)
            v.setLooping(false)           // 濱靠＝看一輪就停
            v.setVolume(1f)
            // Applies the value stored by any setSpeed call made before this open.
            v.setSpeed(speed)
            made = v
            video = v
            RoundPlayback.set(v)         // 同一物件共享給 RoundPlayback
        }
        return 0L   // 非同步開檔：此時還不知道時長
    }

    override fun play() { onMain { video?.play() } }
    override fun pause() { onMain { video?.pause() } }
    override fun seekTo(ms: Long) { onMain { video?.seekTo(ms) } }
    /**
     * Stores the speed first, so an open that comes later applies it.
     */
    override fun setSpeed(speed: Float) { this.speed = speed; onMain { video?.setSpeed(speed) } }

    override fun positionMs(): Long = video?.state?.value?.positionMs ?: 0
    override fun durationMs(): Long = video?.state?.value?.durationMs ?: 0
    /** 播完或解碼出錯都算結束：否則壞檔會一直卡著。 */
    override fun ended(): Boolean = video?.state?.value?.let { it.ended || it.error != null } ?: false

    /** 先清掉 reference，實際釋放在主緒進行。 */
    override fun release() {
        video = null
        // Runs after any open block queued earlier, so the engine that open made is released too.
        onMain { made?.let { drop(it) }; made = null; video = null }
    }

    /** 在主緒呼叫：若 [RoundPlayback] 還指著這個引擎就清掉，再釋放它。 */
    private fun drop(v: VideoEngine) {
        // The identity check leaves alone a newer engine that another RoundEngine has published.
        if (RoundPlayback.video.value === v) RoundPlayback.set(null)
        v.release()
    }
}
