package com.zenmerex.app.ui.video

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The frames of [engine] on screen. With [fullscreen] the picture fills the area and its overflow is
 * cut (a round frame), otherwise it is stretched to the area the caller sized to its ratio; [clip]
 * masks it.
 */
@Composable
fun VideoSurface(engine: VideoEngine, modifier: Modifier = Modifier, fullscreen: Boolean = false, clip: Shape? = null) {
    val platform = engine as? PlatformVideoEngine
    val state by engine.state.collectAsState()
    val holder = remember(engine) { SurfaceHolder(platform) }
    DisposableEffect(engine) { onDispose { holder.detach() } }
    AndroidView(
        factory = { context -> TextureView(context).apply { surfaceTextureListener = holder } },
        modifier = if (clip != null) modifier.clip(clip) else modifier,
        update = { view ->
            if (view.surfaceTextureListener !== holder) {
                // The old engine lets go of the surface first: it takes one engine at a time.
                (view.surfaceTextureListener as? SurfaceHolder)?.detach()
                view.surfaceTextureListener = holder
                view.surfaceTexture?.let { holder.onSurfaceTextureAvailable(it, view.width, view.height) }
            }
            val ratio = state.ratio
            val w = view.width.toFloat()
            val h = view.height.toFloat()
            view.setTransform(
                if (!fullscreen || ratio == null || w <= 0f || h <= 0f) null
                else Matrix().apply {
                    // Scale the stretched picture back to its ratio, then up until it covers the view.
                    val sx = maxOf(1f, ratio * h / w)
                    val sy = maxOf(1f, w / (ratio * h))
                    setScale(sx, sy, w / 2, h / 2)
                },
            )
        },
    )
}

/** Hands the view's surface to the engine while it exists. */
private class SurfaceHolder(private val engine: PlatformVideoEngine?) : TextureView.SurfaceTextureListener {
    private var surface: Surface? = null

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture).also { engine?.attach(it) }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        detach()
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}

    fun detach() {
        if (surface == null) return
        engine?.attach(null)
        surface?.release()
        surface = null
    }
}
