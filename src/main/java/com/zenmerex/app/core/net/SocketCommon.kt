package com.zenmerex.app.core.net

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

/**
 * 把 socket 的瞬态断开延迟一拍再显示给用户 —— 只是**显示判定**，socket 本身什么都不变。
 * 规则：
 *  - socket 报 Disconnected → 按「连接中」（Connecting）显示。
 *  - Connecting 要维持满 [graceMs] 才真正显示出来。
 *  - 这期间 socket 一旦恢复（Connected）→ 新状态重进 transformLatest，倒计时作废，用户看不到中间那拍。
 */
internal const val CONN_GRACE_MS = 2_500L

internal fun Flow<ConnState>.shownToPerson(graceMs: Long = CONN_GRACE_MS): Flow<ConnState> =
    map { state -> if (state == ConnState.Disconnected) ConnState.Connecting else state }
        .distinctUntilChanged()
        .transformLatest {
            // transformLatest cancels this delay when a new state arrives, so a drop that recovers
            // within graceMs (2,500 ms by default) never shows Connecting.
            if (it == ConnState.Connecting) delay(graceMs)
            emit(it)
        }
        .distinctUntilChanged()
