package com.zenmerex.app.core.update

import com.zenmerex.app.core.net.appendTo
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * HTTP канала обновлений: стандартная цепочка доверия, запись тела ответа — через общие
 * примитивы [com.zenmerex.app.core.net].
 */
internal object UpdateChannelHttp {

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .build()
    }

    /**
     * no-cache asks caches along the way to revalidate, so channel data is not served stale.
     */
    fun get(url: String): ByteArray =
        http.newCall(Request.Builder().url(url).header("Cache-Control", "no-cache").build())
            .execute()
            .use { response ->
                if (!response.isSuccessful) throw IOException("$url: HTTP ${response.code}")
                response.body!!.bytes()
            }

    /**
     * Докачивает [url] в [part] начиная с байта [from] (через Range, если [from] > 0) и
     * возвращает итог записи; [progress] получает (записано, [size]).
     */
    suspend fun downloadInto(
        url: String, part: File, from: Long, name: String, size: Long, progress: (Long, Long) -> Unit,
    ): Long {
        val request = Request.Builder().url(url).apply {
            // A fresh download sends no Range, so the server replies 200.
            if (from > 0) header("Range", "bytes=$from-")
        }.build()
        return http.newCall(request).execute().use { response ->
            val kept = when (response.code) {
                // Only 206 keeps the earlier bytes. Any code other than 200 or 206, including 416,
                // is an error.
                206 -> from              // сервер принял Range: новые байты идут в хвост
                200 -> 0L                // Range проигнорирован → файл пишется с нуля
                else -> throw IOException("$name: HTTP ${response.code}")
            }
            response.appendTo(part, kept) { got -> progress(got, size) }
        }
    }
}
