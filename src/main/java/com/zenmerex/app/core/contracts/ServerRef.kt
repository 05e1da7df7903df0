/*
 * Wraps a server identifier that only fromUrl can build: it rejects a blank URL, normalizes it,
 * then maps it through ServerMove.original.
 */
package com.zenmerex.app.core.contracts

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.auth.ServerMove

@JvmInline
value class ServerRef private constructor(val value: String) {
    companion object {
        fun fromUrl(url: String): ServerRef {
            require(url.isNotBlank())
            return ServerRef(ServerMove.original(AuthService.normalizeServerUrl(url)))
        }
    }
}
