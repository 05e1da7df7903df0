package com.zenmerex.app.ui.chat

import androidx.compose.runtime.ProduceStateScope
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/**
 * The chat's `CLAUDE.md`, read from the session's machine. Non-assistant chats
 * never read it; a missing machine or path, or a failed read, yields empty.
 */
internal suspend fun ProduceStateScope<String?>.loadChatFile(
    assistantChat: Boolean,
    session: SessionInfo,
    client: HappierClient
) {
    // Null marks "still loading", distinct from "" for no file, and keeps the previous session's
    // text from showing while this read runs.
    value = null
    if (!assistantChat) {
        value = ""
        return
    }
    val machine = session.machineId
    val cwd = session.path
    value =
        if (machine == null || cwd == null) {
            ""
        } else {
            // Any read failure yields empty; decodeToString replaces malformed UTF-8 instead of
            // throwing.
            runCatching {
                client.fsRead(machine, RemotePath.join(cwd, "CLAUDE.md")).decodeToString()
            }.getOrDefault("")
        }
}
