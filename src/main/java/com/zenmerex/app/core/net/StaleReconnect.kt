/*
 * Decides, without side effects, whether to retry a connection: both flags must be true and both
 * elapsed times must reach the same window.
 */
package com.zenmerex.app.core.net

/**
 * 纯函数，判定是否该补一次重连。
 *
 * 须同时满足：[dropped] 与 [connected] 都为真、距上次尝试（[lastAt]）已满 [windowMs]、
 * 且距上次收到动静（[heardAt]）也已满 [windowMs]。后两条是最小滞回，避免每次事件都去重连。
 */
internal object StaleReconnect {

    /**
     * With windowMs 5000, now 12000 and lastAt 8000, only 4000 has elapsed, so this returns false.
     */
    fun shouldReconnect(
        dropped: Boolean,
        connected: Boolean,
        now: Long,
        lastAt: Long,
        windowMs: Long,
        heardAt: Long,
    ): Boolean =
        dropped && connected &&
            now - lastAt >= windowMs && now - heardAt >= windowMs
}
