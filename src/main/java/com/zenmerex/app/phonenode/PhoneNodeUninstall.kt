/*
 * Uninstalls the phone node on the IO dispatcher. It marks the node busy, stops it, clears the
 * remembered machine if it was this node's, and then deletes the node directory. If the delete
 * fails, busy is cleared and the error is stored in state; if it succeeds, the cached machine
 * names and the state are reset to defaults.
 */
package com.zenmerex.app.phonenode

import android.content.Context

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.LocalMachineNames

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Stops the node and deletes its files. */
internal suspend fun PhoneNode.uninstall(context: Context, prefs: AppPrefs): Unit = withContext(Dispatchers.IO) {
    val layout = PhoneNode.layout(context)
    PhoneNode.busy("Удаляем узел")
    PhoneNode.stop(context)
    // The remembered id is cleared only when it matches this node's config.
    if (prefs.lastMachineId == PhoneNode.readConfig(layout)?.machineId) {
        prefs.lastMachineId = null
    }
    try {
        NodeArchive.delete(layout.nodeDir)
    } catch (e: Exception) {
        AppLog.w("PhoneNode", "uninstall failed", e)
        PhoneNode._state.value = PhoneNode._state.value.copy(busy = null, error = e.message ?: e.javaClass.simpleName)
        return@withContext
    }
    // Don't leave stale names around for machines that no longer exist.
    LocalMachineNames.byId = emptyMap()
    PhoneNode._state.value = PhoneNode.State()
}
