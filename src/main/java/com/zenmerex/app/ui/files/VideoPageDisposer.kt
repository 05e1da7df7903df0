/*
 * Teardown run when a video page's effect leaves composition.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.player.MediaFocus
import com.zenmerex.app.ui.video.VideoEngine

/**
 * 视频页销毁：清掉 toggle；除非播放已移交（[handed]），否则释放引擎、
 * 交还 [MediaFocus] 并关闭持有的资源。
 */
private class VideoPageDisposer(
    private val page: ViewerPage,
    private val engine: VideoEngine,
    private val scope: DisposableEffectScope,
    private val handed: MutableState<Boolean>,
    private val held: Pair<VideoEngine, AutoCloseable?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared unconditionally, so ViewerKeyHandler no longer consumes space for this page.
        page.toggle = null
        // handed is read at dispose time, so a hand-off made after the effect started still skips
        // the release.
        if (!handed.value) {
            engine.release()
            MediaFocus.release(engine)
            // A failure here is swallowed, after the engine and its media focus were already
            // released.
            runCatching { held.second?.close() }
        }
    }
}
