/*
 * Reinstalls OpenCode inside the PhoneNode guest on the IO dispatcher, then runs it with --version
 * to confirm that it starts. The outcome is returned as an AgentTools.Updated rather than thrown,
 * and any exception is turned into a failed result that carries its message.
 */
package com.zenmerex.app.phonenode

import android.content.Context

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.sync.AgentTools

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-downloads and installs OpenCode inside the PhoneNode guest, then checks
 * that it starts by asking it for its version.
 */
internal suspend fun PhoneNode.reinstallOpenCode(context: Context): AgentTools.Updated = withContext(Dispatchers.IO) {
    val layout = PhoneNode.layout(context)
    try {
        layout.downloadsDir.mkdirs()
        // The empty callback discards progress reports from the install.
        PhoneNode.installOpenCode(layout, true) { _, _ -> }
        val ran = PhoneNode.run(
            layout.guest(listOf("/root/.opencode/bin/opencode", "--version"), ""),
            120L
        )
        // Both output streams are searched for the version, and success needs exit code 0 plus a
        // parsed version.
        val v = AgentTools.parseVersion(ran.out + "\n" + ran.err)
        if (ran.code == 0 && v != null) {
            AgentTools.Updated(true, v, "Установлено")
        } else {
            AgentTools.Updated(
                false, null,
                "OpenCode скачан, но не запускается: ${(ran.err + ran.out).trim().takeLast(200)}"
            )
        }
    } catch (e: Exception) {
        AppLog.w("PhoneNode", "OpenCode reinstall failed", e)
        AgentTools.Updated(false, null, "Установка не удалась: ${e.message ?: e.javaClass.simpleName}")
    }
}
