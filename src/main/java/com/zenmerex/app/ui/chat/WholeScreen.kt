package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.ScreenAsks
import kotlinx.coroutines.flow.StateFlow

/**
 * The whole phone screen as a source of shots.
 */
interface WholeScreen {
    /** Whether the screen is currently shown. */
    val shown: StateFlow<Boolean>

    /** True while a shot is being taken. */
    val taking: StateFlow<Boolean>

    /** The screen's windows, if any; none by default. */
    val windows: ScreenWindows? get() = null

    fun ask()

    fun stop()

    /** Take a shot for the given [look]. By default [look] is ignored and this falls back to
     * [take] with [maxSide] alone. */
    suspend fun take(maxSide: Int, look: ScreenAsks.Look): WholeShot? = take(maxSide)

    /**
     * Every implementation must provide this; the overload taking a look calls it unless
     * overridden, so the look is dropped.
     */
    suspend fun take(maxSide: Int): WholeShot?
}
