/*
 * Holds the saved servers and active server id as mutable flows, with switch, add and rename
 * operations.
 */
package com.zenmerex.app.core.auth

import kotlinx.coroutines.flow.MutableStateFlow

interface Servers {
    val list: MutableStateFlow<List<ServerEntry>>
    val activeId: MutableStateFlow<String?>
    fun switchTo(id: String)
    fun addServer()
    fun rename(id: String, name: String)
}
