/*
 * Registers a composable's drawing with ScreenCapture while capture is on. Each use records its
 * content into a graphics layer and keeps a Part holding that layer. The Part also holds the
 * content's on-screen origin and size. The Part is added under a per-call token when it enters
 * composition and removed when it leaves. Global positioning keeps origin and size current.
 */
package com.zenmerex.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen

// 画面パートに付けるホスト
internal val LocalTalkHost: ProvidableCompositionLocal<Any?> = staticCompositionLocalOf { null }

// キャプチャ有効時だけ、描画をレイヤに録画しつつ画面上の位置とサイズをパートとして登録する。
// 無効時は修飾子をそのまま返す
@Composable
fun Modifier.screenPart(overlay: Boolean = false): Modifier {
    if (!ScreenCapture.on) return this
    val layer = rememberGraphicsLayer()
    val host = LocalTalkHost.current
    // The token survives recomposition, so onDispose removes exactly the entry this call added.
    val token = remember { Any() }
    // A new Part for a new layer or host restarts the effect: the old entry is removed, the new
    // one added.
    val part = remember(layer, host) { ScreenCapture.Part(layer, overlay, host) }
    DisposableEffect(part) {
        ScreenCapture.add(token, part)
        onDispose { ScreenCapture.remove(token) }
    }
    return onGloballyPositioned { c ->
        // 画面座標が取れないときは原点に置く
        part.origin = runCatching { c.positionOnScreen() }.getOrDefault(Offset.Zero)
        part.size = c.size
    }.drawWithContent {
        // Recording first and then drawing the layer keeps the screen output while the layer holds
        // a copy for capture.
        layer.record { this@drawWithContent.drawContent() }
        drawLayer(layer)
    }
}
