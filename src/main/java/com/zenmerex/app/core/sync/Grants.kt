package com.zenmerex.app.core.sync

import com.zenmerex.app.core.net.HttpException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * grants を取得する。404 は空オブジェクトとして扱う。
 * GET /v1/zenmerex/grants。
 */
suspend fun HappierClient.grants(): JsonElement {
    // preview で previewHttpCalls が null の時は HTTP せず空を返す。
    if (isPreview() && previewHttpCalls == null) return JsonObject(emptyMap())
    // Other status codes still propagate, so callers see server failures rather than an empty
    // result.
    return try {
        get("/v1/zenmerex/grants")
    } catch (e: HttpException) {
        if (e.code == 404) JsonObject(emptyMap()) else throw e
    }
}
