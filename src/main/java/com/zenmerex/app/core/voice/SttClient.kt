/*
 * Sends recorded audio to an OpenAI-compatible transcription endpoint and lists the models a
 * server offers, both over one OkHttp client with longer read and write timeouts. transcribe
 * builds a multipart form, posts it, maps HTTP failures to SttException with a retryable flag and
 * returns the recognised text. models reports failures as HttpException or as the call's own
 * exception instead. Both run on Dispatchers.IO, read the body once and close the response through
 * use.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.net.Http.await
import com.zenmerex.app.core.net.HttpException
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/** OpenAI-compatible STT: POST {baseUrl}/audio/transcriptions (multipart) → {"text":...}. */
object SttClient {
    // Отдельный клиент с увеличенными таймаутами чтения и записи.
    private val client = Http.client.newBuilder()
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * [prompt] — подсказка для распознавания. Пустой/null — поле не отправляется.
     *
     * @throws SttException
     */
    suspend fun transcribe(
        baseUrl: String,
        apiKey: String?,
        model: String?,
        language: String?,
        audio: File,
        prompt: String? = null,
    ): String = withContext(Dispatchers.IO) {
        val url = baseUrl + "/audio/transcriptions"
        // The check is case-sensitive and any other extension counts as MP4: "rec.m4a" and
        // "rec.WAV" are both sent as audio/mp4.
        val mime = if (audio.extension == "wav") "audio/wav" else "audio/mp4"
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", audio.name, audio.asRequestBody(mime.toMediaType()))
        // A null or blank model adds no form field at all.
        if (!model.isNullOrBlank()) body.addFormDataPart("model", model)
        // Пустой язык и «auto» не отправляются.
        if (!language.isNullOrBlank() && language != "auto") body.addFormDataPart("language", language)
        if (!prompt.isNullOrBlank()) body.addFormDataPart("prompt", prompt)
        // JSON is always requested, so the reply can be searched for its text field below.
        body.addFormDataPart("response_format", "json")
        val req = Request.Builder().url(url).post(body.build())
        // The Authorization header is left off entirely when the key is null or blank.
        if (!apiKey.isNullOrBlank()) req.header("Authorization", "Bearer $apiKey")
        // Any exception from the call, a timeout included, becomes a retryable SttException
        // carrying the original message.
        val resp = try {
            client.newCall(req.build()).await()
        } catch (e: Exception) {
            throw SttException("Нет связи с сервером распознавания: ${e.message}", retryable = true)
        }
        resp.use { rr ->
            val raw = rr.body?.string().orEmpty()
            // Specific statuses are checked before the generic failure branch. A 404 therefore
            // reaches the last branch and uses HttpException's errorCode when it yields one. A 502
            // is caught earlier and marked retryable.
            when {
                rr.code == 401 || rr.code == 403 -> throw SttException("Сервер распознавания отклонил ключ доступа", retryable = false)
                rr.code == 413 -> throw SttException("Запись слишком большая для сервера", retryable = false)
                rr.code == 429 -> throw SttException("Сервер распознавания занят, повторите", retryable = true)
                rr.code >= 500 -> throw SttException("Ошибка сервера распознавания (${rr.code})", retryable = true)
                !rr.isSuccessful -> {
                    val err = HttpException(rr.code, raw).errorCode
                    throw SttException(err ?: "Ошибка распознавания (${rr.code})", retryable = false)
                }
            }
            // Если ответ не JSON или в нём нет поля text, результатом остаётся тело ответа целиком.
            val obj = runCatching { HJson.parseToJsonElement(raw) as? JsonObject }.getOrNull()
            (obj?.get("text")?.jsonPrimitive?.contentOrNull ?: raw).trim()
        }
    }

    /**
     * Список моделей для распознавания из `GET {baseUrl}/models`. Возвращает пары
     * (id для запроса, подпись для списка) из массива `data`; без `label` подпись равна id.
     */
    suspend fun models(baseUrl: String, apiKey: String?): List<Pair<String, String>> =
        withContext(Dispatchers.IO) {
            // No try here, so network errors from await reach the caller unwrapped, unlike in
            // transcribe.
            val req = Request.Builder().url(baseUrl + "/models")
            if (!apiKey.isNullOrBlank()) req.header("Authorization", "Bearer $apiKey")
            val resp = client.newCall(req.build()).await()
            resp.use { rr ->
                val raw = rr.body?.string().orEmpty()
                if (!rr.isSuccessful) throw HttpException(rr.code, raw)
                // A JSON object without a data array yields an empty list. Malformed JSON still
                // throws from parseToJsonElement.
                val data = (HJson.parseToJsonElement(raw) as? JsonObject)?.get("data") as? JsonArray
                    ?: return@withContext emptyList()
                // Entries that are not objects, or that have no id, are dropped.
                data.mapNotNull {
                    val o = it as? JsonObject ?: return@mapNotNull null
                    val id = o[""]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    id to (o["label"]?.jsonPrimitive?.contentOrNull ?: id)
                }
            }
        }
}
