package com.zenmerex.app.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Блокировка боковой выезжалки.
 *
 * Блокировки считаются: один источник отпустил, пока держит другой — меню
 * остаётся заблокированным.
 */
class SideMenuLock {
    /**
     * Compose state, so composables reading locked recompose when the count crosses zero.
     */
    private var holds by mutableIntStateOf(0)

    /** Меню заблокировано, пока хоть одна блокировка взята. */
    val locked: Boolean get() = holds > 0

    internal fun hold() { holds += 1 }

    /**
     * Floored at zero: an unmatched release cannot push the count negative and cancel a later
     * hold.
     */
    internal fun release() { if (holds > 0) holds -= 1 }
}
