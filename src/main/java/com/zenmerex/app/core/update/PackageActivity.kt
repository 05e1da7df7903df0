package com.zenmerex.app.core.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * How many modules are being installed or uninstalled right now.
 */
object PackageActivity {

    private val _busy = MutableStateFlow(0)
    val busy: StateFlow<Int> = _busy

    /**
     * Overwrites rather than adds, so pass the current total.
     */
    fun set(count: Int) {
        _busy.value = count
    }
}
