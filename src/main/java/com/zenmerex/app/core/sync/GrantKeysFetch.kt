/*
 * Fetches the relay grant keys as raw JSON. A preview client without preview HTTP calls gets
 * GrantBook's no-keys response, and so does a 404 reply. Any other HTTP error goes to the caller.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.grants.GrantBook
import com.zenmerex.app.core.net.HttpException
import kotlinx.serialization.json.JsonElement

/** Relay keys fetch; a 404 reads as "no keys", not an error. */
internal class GrantKeysFetch(
    private val client: HappierClient,
) : suspend () -> JsonElement {
    override suspend operator fun invoke(): JsonElement {
        if (client.isPreview && client.previewHttpCalls == null) return GrantBook.noKeysResponse()
        return try {
            client.get("/v1/zenmerex/grants/keys")
        } catch (e: HttpException) {
            if (e.code == 404) GrantBook.noKeysResponse() else throw e
        }
    }
}
