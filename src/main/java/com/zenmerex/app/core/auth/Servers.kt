package com.zenmerex.app.core.auth

import kotlinx.coroutines.flow.StateFlow

/**
 * Exposes the saved servers and the active server's id as observable state.
 */
interface Servers {
    val list: StateFlow<List<ServerEntry>>
    val activeId: StateFlow<String>
    fun switchTo(id: String)
    fun addServer()
    fun rename(id: String, name: String)
}
