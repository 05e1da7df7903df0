package com.zenmerex.app.core.model

import com.zenmerex.app.core.crypto.ContentCipher
import kotlinx.serialization.json.JsonObject

/** A machine (daemon) with its metadata and daemon state. */
data class MachineInfo(
    val id: String,
    val active: Boolean,
    val activeAt: Long,
    val metadata: JsonObject?,
    val daemonState: JsonObject?,
    val cipher: ContentCipher?,
    val revoked: Boolean,
    val metadataVersion: Long = 0,
    val revokedAt: Long? = null,
    val replacedByMachineId: String? = null,
) {
    /**
     * Fallback order is local device name, then metadata displayName, then host, then the first 8
     * characters of the id. A null metadata falls through, because get on a non-object returns
     * null.
     */
    val host: String get() = LocalMachineNames.byId[id] ?: metadata["displayName"]?.str ?: metadata["host"]?.str ?: id.take(8)
    val hostname: String? get() = metadata["host"]?.str
    val homeDir: String? get() = metadata["homeDir"]?.str
    /**
     * Falls back to homeDir when the metadata has no zenmerexHome string.
     */
    val zenmerexHome: String? get() = metadata["zenmerexHome"]?.str ?: homeDir
    val cliVersion: String? get() = metadata["happyCliVersion"]?.str
    /** Runner build derived from the library directory named in the metadata. */
    val daemonBuild: String? get() = runnerBuildOf(metadata["happyLibDir"]?.str)
    val platform: String? get() = metadata["platform"]?.str
    /**
     * Only the exact string "running" counts, so a missing state, missing status or other value
     * reads as not running.
     */
    val daemonRunning: Boolean get() = daemonState["status"]?.str == "running"
    /** Machine advertises the daemon pending-session activation route. */
    val supportsPendingActivation: Boolean get() = daemonState["daemonPendingSessionActivationSupported"]?.bool == true
}
