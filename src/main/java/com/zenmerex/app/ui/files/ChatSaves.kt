package com.zenmerex.app.ui.files

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import com.zenmerex.app.core.contracts.MediaScope
import com.zenmerex.app.core.people.SavedFiles

/** The copies kept on this device, and the choices asked before keeping more. */
class ChatSaves(private val saved: SavedFiles?) : SavedCopyRegistry {

    val asked = mutableStateListOf<SaveRequest>()
    private val steps = mutableStateMapOf<String, SaveStep>()

    /** Identifies one file, even when two computers share a name or a path. */
    private fun key(t: FileTarget): String {
        val scope = t.media?.handle?.scope?.let { s ->
            "${s.accountId}|${s.server}|${(s as? MediaScope.Chat)?.chat?.id}|"
        } ?: t.cacheScope ?: ""
        return "$scope${t.machineId}|${t.path}"
    }

    /** True when this was new, so the asking must actually start. */
    fun ask(t: FileTarget, askWhere: Boolean): Boolean {
        // Requests are compared by file key, not by request, so asking twice for the same file
        // while the first request is still pending starts nothing.
        if (asked.any { key(it.target) == key(t) }) return false
        asked += SaveRequest(t, askWhere)
        return true
    }

    /** One request settled; its step is cleared once no request for the same file remains. */
    fun finished(r: SaveRequest) {
        asked.remove(r)
        // Steps are kept per file key, not per request, so a request still waiting for the same
        // file keeps its step.
        if (asked.none { key(it.target) == key(r.target) }) steps.remove(key(r.target))
    }

    fun stepOf(t: FileTarget): SaveStep? = steps[key(t)]

    internal fun step(t: FileTarget, s: SaveStep) {
        steps[key(t)] = s
    }

    /** Everything a kept copy is filed under, including its size. */
    private fun savedKey(t: FileTarget): String =
        "file:${key(t)}|${t.sizeBytes ?: ""}"

    /** A copy already kept on this device, if any. */
    fun savedCopy(t: FileTarget): String? = saved?.handleOf(savedKey(t))

    override fun copyOf(t: FileTarget): String? = savedCopy(t)

    override fun kept(t: FileTarget, handle: String) {
        // The stored key adds the size, so a file whose size has changed is not matched to the old
        // copy.
        saved?.put(savedKey(t), handle)
    }

    override fun forget(t: FileTarget) {
        saved?.remove(savedKey(t))
    }
}
