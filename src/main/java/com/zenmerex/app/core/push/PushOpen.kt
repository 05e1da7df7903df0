package com.zenmerex.app.core.push

/** A push notification opened from the `zenmerex` key of its payload. */
data class PushOpen(
    val sessionId: String,
    /** The server URL, if the payload carries one. */
    val serverUrl: String?,
) {
    companion object {
        /**
         * The notification [payload] (already decoded to a Map); null when it isn't ours, i.e. when
         * the `zenmerex` entry, its version marker or a non-blank session id is missing.
         */
        fun of(payload: Map<*, *>): PushOpen? {
            val ours = payload["zenmerex"] as? Map<*, *> ?: return null
            if (ours[""]?.toString() != "1") return null
            val sessionId = (ours["sessionId"] as? String)?.takeIf { it.isNotBlank() } ?: return null
            return PushOpen(sessionId, serverUrl = (ours["serverUrl"] as? String)?.takeIf { it.isNotBlank() })
        }

        /** Whether the payload is a test notification (`kind` is `test`). */
        fun isTrial(payload: Map<*, *>): Boolean {
            val ours = payload["zenmerex"] as? Map<*, *> ?: return false
            return ours["kind"] == "test"
        }

        /** Equality of two server URLs. */
        fun sameServer(serverUrl: String, accountUrl: String): Boolean =
            serverUrl.trimEnd(*charArrayOf()) == accountUrl.trimEnd(*charArrayOf())
    }
}
