/*
 * Maps the inbox feed's remote operations onto HTTP calls through the client: paging uses GET,
 * while adds and state changes POST JSON bodies. Each call parses the returned items with
 * inboxItems. A not-found response from any endpoint becomes null, and other HTTP errors
 * propagate.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.HttpException

import java.net.URLEncoder

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * [InboxFeed.Remote] の実装: 404 を null へ読み替えて
 * [HappierClient] へ委譲する。
 */
class InboxRemote(private val client: HappierClient) : InboxFeed.Remote {
    override suspend fun page(before: String?, limit: Int): InboxFeed.Page? = try {
        // The query always carries limit, and before is added only when it is non-null,
        // URL-encoded; for example, cursor a+b with limit 20 gives limit=20&before=a%2Bb.
        val qs = buildString {
            append("limit=").append(limit)
            if (before != null) append("&before=").append(URLEncoder.encode(before, "UTF-8"))
        }
        val json = client.get("/v1/zenmerex/inbox?$qs")
        InboxFeed.Page(
            items = HappierClient.inboxItems(json["items"]),
            nextCursor = json["nextCursor"].str,
        )
    } catch (e: HttpException) {
        // Only not-found turns into null; any other HttpException is rethrown to the caller.
        if (e.isNotFound()) null else throw e
    }

    override suspend fun add(items: List<JsonObject>, importOnce: Boolean): InboxFeed.Added? = try {
        val body = JsonObject(
            mapOf(
                "items" to JsonArray(items),
                "importOnce" to JsonPrimitive(importOnce),
            )
        )
        val json = client.post("/v1/zenmerex/inbox", body)
        // skipped is true only when the bool accessor yields true, so a null result counts as
        // false.
        InboxFeed.Added(
            items = HappierClient.inboxItems(json["items"]),
            skipped = json["skipped"].bool == true,
        )
    } catch (e: HttpException) {
        if (e.isNotFound()) null else throw e
    }

    /**
     * All changes go in one POST, and the result is the item list parsed from the response.
     */
    override suspend fun change(changes: List<JsonObject>): List<JsonObject>? = try {
        val body = JsonObject(mapOf("changes" to JsonArray(changes)))
        val json = client.post("/v1/zenmerex/inbox/state", body)
        HappierClient.inboxItems(json["items"])
    } catch (e: HttpException) {
        if (e.isNotFound()) null else throw e
    }
}
