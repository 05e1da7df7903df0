/*
 * Uploads bug reports using the shared Http helpers. JSON posts carry the client's token and this
 * device's header. A 409 on a piece upload is treated as a position to resume from rather than a
 * failure.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.reports.BugReports
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/// Bug report transport: JSON POSTs with the device header, pieces as raw-byte pushes.
internal class BugReportTransport(private val client: HappierClient, private val device: String) : BugReports.Transport {
    /**
     * The token is read from client.creds on each call rather than being captured when the object
     * is built.
     */
    override suspend fun postJson(url: String, body: JsonObject): JsonElement =
        Http.request("POST", url, client.creds.token, body, mapOf("X-ZenmeRex-Device" to device))

    /**
     * Returns the server's offset after the piece. If a 409 body holds offset 4096, then 4096 is
     * returned. Any other status, or a 409 body whose offset can't be read, rethrows the original
     * exception.
     */
    override suspend fun putPiece(url: String, bytes: ByteArray, offset: Long, contentType: String): Long? {
        return try {
            Http.putPiece(url, bytes, offset, contentType).get("offset").long
        } catch (e: HttpException) {
            if (e.code != 409) throw e
            // a 409 carries the server's offset in the error body
            runCatching { hJson.parseToJsonElement(e.body).get("offset").long }.getOrNull() ?: throw e
        }
    }
}
