/*
 * Wraps a RoundCamera as a no-argument function, so invoking it turns that camera.
 */
package com.zenmerex.app.ui.video

/** 鏡頭預覽的「轉向」動作：呼叫 [RoundCamera.turn]。 */
internal class RoundCameraTurn(private val camera: RoundCamera) : () -> Unit {
    override fun invoke() = camera.turn()
}
