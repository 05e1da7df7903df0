/*
 * Fetches a signed update manifest, turns it into per-platform entries, and downloads files that
 * are checked against each entry's size and sha256. fetch takes the manifest and its signature
 * over HTTP and passes both to parse. parse verifies the Ed25519 signature over the raw bytes
 * before it reads any JSON, then builds one Entry per section through parseEntry. download reuses
 * a matching file if one exists. Otherwise it resumes into a .part file through Transfers,
 * verifies that file and renames it into place.
 */
package com.zenmerex.app.core.update

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.transfer.Transfers
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Канал обновлений агента: подписанный манифест и загрузка файлов обновления
 * с проверкой размера и sha256.
 */
object UpdateChannel {

    /**
     * Default root: fetch appends the manifest and signature paths, and download appends
     * files/<name>.
     */
    const val BASE = "https://updates.example/updates"

    /** Публичный ключ Ed25519 (base64), которым по умолчанию проверяется подпись манифеста. */
    const val PUBLIC_KEY = ""

    fun parse(
        bytes: ByteArray,
        signature: String,
        publicKey: String = PUBLIC_KEY,
    ): Manifest {
        // A throw from B64.dec leaves sig null, which is rejected the same way as a failed
        // signature check.
        val sig = runCatching { B64.dec(signature.trim()) }.getOrNull()
        if (sig == null || !Crypto.ed25519Verify(B64.dec(publicKey), bytes, sig)) {
            error("Файл обновления не прошёл проверку — повторите позже")
        }
        // The cast throws if the top-level JSON value is not an object.
        val obj = HJson.parseToJsonElement(bytes.decodeToString()) as JsonObject
        val schema = (obj["schema"] as? kotlinx.serialization.json.JsonPrimitive)?.longOrNull
        // Поддерживается только схема 1.
        if (schema != 1L) error("Не удалось прочитать список обновлений")
        // Записи node/android-<ключ>, собранные по ключу; отсутствующие пропускаются.
        val androidNodeById = buildMap {
            // A later put with an equal key replaces the earlier entry.
            for (id in listOf("", "")) parseEntry(obj, "node", "android-$id")?.let { put(id, it) }
        }
        val appManual = parseEntry(obj, "appManual", "windows")
        // The copy runs only when nodeManual exists, and it then receives null notes input if
        // appManual is absent.
        val nodeManual = parseEntry(obj, "nodeManual", "windows")
            // Заметки к узлу строятся из записи приложения.
            ?.copy(notes = UpdateNotes.ofNode(appManual))
        // The appManual and nodeManual sections fill the Windows fields, and the app section fills
        // the Android field.
        return Manifest(
            appWindows = appManual,
            appAndroid = parseEntry(obj, "app", "android"),
            nodeWindows = nodeManual,
            generatedAt = (obj["generatedAt"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull,
            nodeAndroid = androidNodeById,
        )
    }

    /**
     * Any missing or malformed required field drops the whole entry as null instead of throwing.
     * For example, a size given as "abc" makes that platform's entry null. Notes are optional.
     */
    private fun parseEntry(obj: JsonObject, section: String, platform: String): Entry? {
        val sec = obj[section] as? JsonObject ?: return null
        val entry = sec[platform] as? JsonObject ?: return null
        // The name is checked because download uses it as a path inside dir and as a URL segment.
        val file = parseStr(entry, "file")?.takeIf { SAFE_NAME.matches(it) } ?: return null
        val version = parseStr(entry, "version") ?: return null
        val size = (entry["size"] as? kotlinx.serialization.json.JsonPrimitive)?.longOrNull ?: return null
        // The hash is lowercased before the pattern check, so the stored value is always in lower
        // case.
        val sha256 = parseStr(entry, "sha256")?.lowercase()?.takeIf { SHA256.matches(it) } ?: return null
        // Заметки выпуска берём как текст и чистим.
        val notes = UpdateNotes.clean(parseStr(entry, "notes"))
        return Entry(version, file, size, sha256, notes)
    }

    /**
     * Returns null for an absent key, a non-primitive value or JSON null.
     */
    private fun parseStr(obj: JsonObject, key: String): String? =
        (obj[key] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull

    /**
     * Both requests run on the IO dispatcher. parse trims the signature text.
     */
    suspend fun fetch(base: String = BASE): Manifest = withContext(Dispatchers.IO) {
        val raw = get("$base/stable.json")
        val sig = get("$base/stable.json.sig").decodeToString()
        parse(raw, sig)
    }

    internal fun get(url: String): ByteArray = UpdateChannelHttp.get(url)

    /** Скачать файл обновления, проверить размер и sha256. Возвращает локальный файл. */
    suspend fun download(
        entry: Entry,
        dir: File,
        base: String = BASE,
        retrying: (Throwable, Long) -> Unit = { _, _ -> },
        progress: (received: Long, total: Long) -> Unit = { _, _ -> },
    ): File = withContext(Dispatchers.IO) {
        dir.mkdirs()
        val out = File(dir, entry.file)
        // Уже скачанный файл с верными размером и хешем используем повторно.
        if (out.isFile && out.length() == entry.size && sha256(out) == entry.sha256) {
            return@withContext out
        }
        // A stale file is removed so that it cannot block the later renameTo.
        out.delete()

        // Докачка в .part через общий механизм Transfers.
        val part = File(dir, entry.file + ".part")
        // A .part file longer than the expected size is deleted. For example, with size 1000, a
        // 1200-byte .part is deleted, while a 400-byte one is kept.
        if (part.length() > entry.size) part.delete()
        // The fetch lambda reports completion once the count returned by downloadInto reaches
        // entry.size. The final lambda marks errors that should not be retried. For example, "x:
        // HTTP 404" is final, "HTTP 429" is retried, and a message with no code is retried.
        Transfers.download(
            part = part,
            size = entry.size,
            fetch = { begin ->
                UpdateChannelHttp.downloadInto(
                    url = "$base/files/${entry.file}",
                    part = part,
                    from = begin,
                    name = entry.file,
                    size = entry.size,
                    progress = progress,
                ) >= entry.size
            },
            // Окончательная ошибка: HTTP 4xx, кроме 408 и 429, — повтор не нужен.
            final = { e ->
                val code = FINAL_HTTP.find(e.message.orEmpty())
                    ?.groupValues?.get(1)?.toIntOrNull()
                code != null && code in 400..499 && code != 408 && code != 429
            },
            retrying = retrying,
        )
        progress(part.length(), entry.size)
        // On a mismatch the .part file is deleted, so the next call starts from zero.
        if (part.length() != entry.size || sha256(part) != entry.sha256) {
            part.delete()
            throw IOException("${entry.file}: файл обновления повреждён — скачаю заново")
        }
        // A failed rename raises IllegalStateException.
        if (!part.renameTo(out)) error("Не удалось переименовать ${part.name}")
        out
    }

    /** Хеш SHA-256 файла строкой. */
    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The file is read in 256 KiB chunks, so memory use stays fixed whatever the file size.
        file.inputStream().use { ins ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "".format(it) }
    }

    /** Сравнение версий по частям: числовые части — как числа, остальные — как строки. */
    fun newer(candidate: String, current: String): Boolean {
        val ca = candidate.split(*charArrayOf()); val cu = current.split(*charArrayOf())
        val n = maxOf(ca.size, cu.size)
        // The loop compares part by part up to the longer list. When the candidate runs out first
        // it is not newer, and when current runs out first the candidate is newer. Examples: parts
        // [1,10] against [1,9] compare numerically and return true. Parts [1,2] against [1,2,0]
        // return false. Parts "10" against "9a" compare as strings and return false.
        for (i in 0 until n) {
            val x = ca.getOrNull(i) ?: return false
            val y = cu.getOrNull(i) ?: return true
            val xi = x.toIntOrNull(); val yi = y.toIntOrNull()
            val cmp = if (xi != null && yi != null) xi.compareTo(yi) else x.compareTo(y)
            if (cmp != 0) return cmp > 0
        }
        // Equal versions are not newer.
        return false
    }

    /** Одна контрольная сумма — одна запись в манифесте. */
    data class Entry(
        val version: String,
        val file: String,
        val size: Long,
        val sha256: String,
        val notes: String? = null,
    )

    /**
     * Each entry field is null when its section or platform is missing or invalid.
     */
    data class Manifest(
        val appWindows: Entry?,
        val appAndroid: Entry?,
        val nodeWindows: Entry?,
        val generatedAt: String?,
        /** Записи node/android-<ключ> по ключу. */
        val nodeAndroid: Map<String, Entry> = emptyMap(),
    )

    /** Допустимое имя файла обновления. */
    private val SAFE_NAME = Regex("")
    private val SHA256 = Regex("")

    /** Код HTTP из текста ошибки загрузки. */
    private val FINAL_HTTP = Regex(": HTTP (\\d{3})")
}
