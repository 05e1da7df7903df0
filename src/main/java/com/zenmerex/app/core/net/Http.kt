package com.zenmerex.app.core.net

import com.zenmerex.app.core.crypto.HJson
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * JSON over HTTP to the relay and the web. A token goes as `Authorization: Bearer`. A status
 * outside 2xx throws [HttpException] with the body; an empty answer reads as [JsonNull]. Requests
 * to `*.node.zenmerex` go through [Tunnels].
 */
object Http {
    private val json = "application/json; charset=utf-8".toMediaType()

    val client: OkHttpClient = Tunnels.install(OkHttpClient.Builder())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    suspend fun request(
        method: String,
        url: String,
        token: String?,
        body: JsonElement? = null,
        headers: Map<String, String> = emptyMap(),
    ): JsonElement {
        val payload = body?.let { HJson.encodeToString(JsonElement.serializer(), it).toRequestBody(json) }
            ?: if (method.uppercase() in setOf("POST", "PUT", "PATCH")) ByteArray(0).toRequestBody() else null
        val text = call(request(url, token, headers).method(method, payload).build()).decodeToString()
        return if (text.isBlank()) JsonNull else HJson.parseToJsonElement(text)
    }

    suspend fun getBytes(url: String, token: String?, headers: Map<String, String> = emptyMap()): ByteArray =
        call(request(url, token, headers).get().build())

    /** Puts [bytes] at [offset] of an upload; the answer tells how far the server now holds it. */
    suspend fun putPiece(url: String, bytes: ByteArray, offset: Long, contentType: String, token: String? = null): JsonElement {
        val req = request(url, token, mapOf("Upload-Offset" to offset.toString()))
            .put(bytes.toRequestBody(contentType.toMediaType()))
            .build()
        val text = call(req).decodeToString()
        return if (text.isBlank()) JsonNull else HJson.parseToJsonElement(text)
    }

    private fun request(url: String, token: String?, headers: Map<String, String>): Request.Builder =
        Request.Builder().url(url).apply {
            if (token != null) header("Authorization", "Bearer $token")
            headers.forEach { (name, value) -> header(name, value) }
        }

    private suspend fun call(req: Request): ByteArray = client.newCall(req).await().use { res ->
        val bytes = res.body?.bytes() ?: ByteArray(0)
        if (!res.isSuccessful) throw HttpException(res.code, bytes.decodeToString())
        bytes
    }

    /** Runs the call off the caller's thread; cancelling the coroutine cancels the call. */
    suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { runCatching { cancel() } }
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                cont.resume(response) { _, value, _ -> value.close() }
            }

            override fun onFailure(call: Call, e: IOException) {
                if (cont.isActive) cont.resumeWithException(e)
            }
        })
    }
}

/** The host of [url] in lower case; empty when it has none. A bare host stands for itself. */
fun hostOf(url: String): String {
    val withScheme = if ("://" in url) url else "https://$url"
    return runCatching { URI(withScheme.trim()).host }.getOrNull()?.lowercase().orEmpty()
}

@JvmName("hostOfUrl")
fun String.hostOf(): String = hostOf(this)

/**
 * A way to one computer: [host] is the name the app calls (`<nodeId>.node.zenmerex`), [broker]
 * the origin that carries the tunnel, [pin] the base64 SHA-256 of the node's public key. [link]
 * writes it as `zenmerex://tunnel?host=…&broker=…&node=…&pin=…`, and [parse] reads that back.
 */
data class TunnelRoute(val host: String, val broker: String, val nodeId: String, val pin: String) {
    fun link(): String = "$SCHEME?" + listOf("host" to host, "broker" to broker, "node" to nodeId, "pin" to pin)
        .joinToString("&") { (k, v) -> "$k=${java.net.URLEncoder.encode(v, "UTF-8")}" }

    companion object {
        private const val SCHEME = "zenmerex://tunnel"

        /** The route in [link]; null for any other text or one that lacks a field. */
        fun parse(link: String): TunnelRoute? {
            val query = link.trim().takeIf { it.startsWith("$SCHEME?") }?.substringAfter('?') ?: return null
            val fields = query.split('&').mapNotNull { part ->
                val (k, v) = part.split('=', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
                k to runCatching { java.net.URLDecoder.decode(v, "UTF-8") }.getOrNull()
            }.toMap()
            val host = fields["host"]?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
            val broker = fields["broker"]?.takeIf { it.isNotBlank() } ?: return null
            val node = fields["node"]?.takeIf { it.isNotBlank() } ?: return null
            val pin = fields["pin"]?.takeIf { it.isNotBlank() } ?: return null
            return TunnelRoute(host, broker, node, pin)
        }
    }
}
