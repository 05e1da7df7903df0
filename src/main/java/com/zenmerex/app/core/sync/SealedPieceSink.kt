/*
 * Uploads one piece of a sealed send at a given offset and returns the offset the server reports.
 * Any blob id in a response is written into the shared reference, so the caller can read it once
 * the transfer ends.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.transfer.Transfers
import kotlin.jvm.internal.Ref

// Piece sink for sealed sends: a piece's response may carry the blob id, which is kept.
internal class SealedPieceSink(
    private val url: String,
    private val client: HappierClient,
    private val blob: Ref.ObjectRef<String?>,
) : Transfers.PieceSink {
    override suspend fun put(offset: Long, bytes: ByteArray): Long? {
        return try {
            Http.putPiece(url, bytes, offset, "application/offset+octet-stream", client.creds.token).let {
                // Each response that carries an id overwrites the reference, and a response
                // without one leaves the last id in place.
                it.get("id").str?.let { id -> blob.element = id }
                it.get("offset").long
            }
        } catch (e: HttpException) {
            // As for bug reports, a conflict's body offset becomes the result, and otherwise the
            // exception propagates.
            if (e.code != 409) throw e
            runCatching { hJson.parseToJsonElement(e.body).get("offset").long }.getOrNull() ?: throw e
        }
    }
}
