/*
 * Keeping the flags in snapshot state makes layouts that read any during measurement re-measure
 * when a flag changes.
 */
package com.zenmerex.app.ui.common

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

// 同じグループの行ごとの縦積み状態。各行がフィット測定で自分の状態を書き込み、
// 誰かが縦積みなら全員が縦積みになる
class SideValues {
    val under: SnapshotStateMap<Any, Boolean> = mutableStateMapOf<Any, Boolean>()
    val any: Boolean get() = under.values.any { it }
}
