/*
 * An IOException carrying an HTTP status and body; its message keeps only the body's first 300
 * characters.
 */
package com.zenmerex.app.core.net

import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException

/** A server HTTP error. */
class HttpException(val code: Int, val body: String) : IOException("HTTP $code: ${body.take(300)}") {
    /**
     * The body's top-level "error" string; null when the body isn't a JSON object or lacks a
     * usable one.
     */
    val errorCode: String?
        get() = runCatching {
            (HJson.parseToJsonElement(body) as? JsonObject)
                ?.get("error")?.jsonPrimitive?.contentOrNull
        }.getOrNull()
}
