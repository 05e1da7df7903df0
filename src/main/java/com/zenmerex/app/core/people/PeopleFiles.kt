package com.zenmerex.app.core.people

import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.toJsonElement
import com.zenmerex.app.core.text.MarkdownImages
import com.zenmerex.app.core.text.ruPlural

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Зашифрованные файлы в чате: каждый вложенный файл шифруется своим ключом
 * AES-256-GCM и кладётся в блоб, а в мета-блоке у каждого файла лежит имя,
 * тип, размер, адрес блоба и ключ.
 */
object PeopleFiles {

    /** Ключ мета-блока со списком файлов. */
    const val META = "homeagentFilesV1"

    /** Размер куска, которым шифруются файлы крупнее [WHOLE_MAX_BYTES]. */
    const val PIECE = 1 shl 20

    /** Потолок размера файла. */
    const val MAX_BYTES = 2_000L shl 20

    /** Файл не крупнее этого шифруется одним блобом, крупнее — кусками по [PIECE]. */
    const val WHOLE_MAX_BYTES = 20L shl 20

    /** Потолок размера GIF, который проигрывается как анимация (см. [Ref.isGif]). */
    const val GIF_PLAYED_MAX_BYTES = 12_582_912L   // 12 МБ

    /** Сторона превью видео. */
    const val VIDEO_THUMB_SIDE = 320

    /** Прибавка шифрования к каждому зашифрованному куску. */
    private const val SEAL_OVERHEAD = 28

    /** Оценка зашифрованного размера: сырой размер + прибавка за каждый кусок. */
    fun sealedSizeOf(size: Long, piece: Int?): Long =
        if (piece == null) size + SEAL_OVERHEAD
        else size + (((size + piece - 1) / piece).coerceAtLeast(1)) * SEAL_OVERHEAD

    /**
     * Index and last-piece flag go into the AAD, so reordering, dropping or repeating pieces fails
     * authentication. Truncating at a piece boundary also fails: the new final piece was sealed
     * with flag 0 but is opened with flag 1.
     */
    private fun pieceAad(index: Long, last: Boolean) =
        "zenmerex-file-v2|$index|${if (last) 1 else 0}".encodeToByteArray()

    /**
     * Зашифровать [plain] в [out]: одним GCM-блобом либо кусками по [PIECE].
     */
    fun sealFile(plain: File, out: File): SealedFile {
        val key = Crypto.randomBytes(32)
        val length = plain.length()
        if (length <= WHOLE_MAX_BYTES) {
            val blob = Crypto.aesGcmEncrypt(key, plain.readBytes())
            out.writeBytes(blob)
            return SealedFile(key, hash(blob), blob.size.toLong(), piece = null)
        }
        val digest = MessageDigest.getInstance("SHA-256")
        var remaining = length
        var index = 0L
        FileInputStream(plain).use { input ->
            FileOutputStream(out).use { output ->
                val buf = ByteArray(PIECE)
                while (remaining > 0) {
                    val want = minOf(PIECE.toLong(), remaining).toInt()
                    val read = readFully(input, buf, want)
                    // readFully returns less than asked only at EOF, so a short read leaves
                    // remaining above zero. The next pass then reads 0 and lands here.
                    if (read <= 0) throw IOException("Файл стал короче, пока шифровался")
                    remaining -= read
                    val piece = if (read == buf.size) buf else buf.copyOf(read)
                    // Every piece shares one key, so only this AAD tells the pieces apart. The
                    // last flag is set exactly when the plaintext runs out.
                    val part = Crypto.aesGcmEncrypt(key, piece, aad = pieceAad(index, remaining == 0L))
                    output.write(part)
                    digest.update(part)
                    index++
                }
            }
        }
        // The hash covers the sealed bytes exactly as written, matching hash(blob) on the
        // single-blob path. The piece is recorded as PIECE, so openFile can re-split the stream.
        return SealedFile(key, Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest()), out.length(), PIECE)
    }

    /** Расшифровать [sealed] в [out]; `false` — не сошёлся ключ или файл обрезан. */
    fun openFile(ref: Ref, key: ByteArray, sealed: File, out: File): Boolean {
        val piece = ref.piece
        if (piece == null) {
            val plain = open(key, sealed.readBytes()) ?: return false
            out.writeBytes(plain)
            return true
        }
        // Each sealed piece is its plaintext plus SEAL_OVERHEAD, so fixed reads of this size land
        // on piece boundaries. This only holds if ref.piece equals the PIECE used when sealing.
        val pieceSize = piece + SEAL_OVERHEAD
        val total = sealed.length()
        FileInputStream(sealed).use { input ->
            FileOutputStream(out).use { output ->
                var consumed = 0L
                var index = 0L
                val part = ByteArray(pieceSize)
                while (consumed < total) {
                    val want = minOf(pieceSize.toLong(), total - consumed).toInt()
                    val read = readFully(input, part, want)
                    // sealFile never emits an empty piece (read > 0), so a chunk of SEAL_OVERHEAD
                    // bytes or less can only come from a damaged or cut blob.
                    if (read <= SEAL_OVERHEAD) return false
                    consumed += read
                    val chunk = if (read == part.size) part else part.copyOf(read)
                    // The last flag comes from the blob length alone, so a cut tail is caught by
                    // the AAD check, not by this comparison.
                    val last = consumed == total
                    val opened = Crypto.aesGcmDecrypt(key, chunk, pieceAad(index, last)) ?: return false
                    output.write(opened)
                    index++
                }
            }
        }
        return true
    }

    /** Сверить файл с заявленным sha256, читая его потоком. */
    fun matchesFile(ref: Ref, file: File): Boolean {
        // With no sha256 in the meta the file is accepted unchecked, same as matches().
        val expected = ref.sha256 ?: return true
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return expected == Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest())
    }

    /** Заполнить [buf] до [want] байт (или сколько вышло до EOF). */
    private fun readFully(input: InputStream, buf: ByteArray, want: Int): Int {
        var have = 0
        while (have < want) {
            val n = input.read(buf, have, want - have)
            if (n < 0) break
            have += n
        }
        return have
    }

    /** sha256 зашифрованного блоба, url-base64 без набивки. */
    fun hash(payload: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(Crypto.sha256(payload))

    /** Подлинность блоба; без sha256 в мете проверка пропускается. */
    fun matches(ref: Ref, payload: ByteArray): Boolean =
        ref.sha256 == null || ref.sha256 == hash(payload)

    /** Зашифровать вложение отдельным ключом. */
    fun seal(plain: ByteArray): Sealed {
        val key = Crypto.randomBytes(32)
        return Sealed(key, Crypto.aesGcmEncrypt(key, plain))
    }

    /** Развернуть блоб; `null` — не сошёлся ключ. */
    fun open(key: ByteArray, payload: ByteArray): ByteArray? =
        Crypto.aesGcmDecrypt(key, payload)

    /** Зашифрованный файл: ключ расшифровки и сам блоб. */
    class Sealed(val key: ByteArray, val payload: ByteArray) {
        // Recomputed from the payload on every access.
        val sha256: String get() = hash(payload)
    }

    /**
     * Зашифрованный файл на диске: ключ и хеш ровно от того, что уезжает,
     * [piece] — размер кусков или `null`, если ушёл одним блобом.
     */
    class SealedFile(val key: ByteArray, val sha256: String, val size: Long, val piece: Int?)

    /** Тип вложения. */
    enum class Kind(val id: String) {
        Image("image"),
        File("file"),
        Voice("voice"),
        Video("video"),
        Round("round"),
    }

    /**
     * Файл в мета-блоке: адрес блоба, ключ в base64 и поля вложения.
     * [piece] — размер кусков или `null`, если блоб цельный.
     */
    data class Ref(
        val blob: String, val key: String, val name: String,
        val mime: String?, val size: Long, val kind: Kind,
        val width: Int? = null, val height: Int? = null,
        val thumb: String? = null, val durationMs: Int? = null,
        val wave: String? = null, val sha256: String? = null,
        val piece: Int? = null,
    ) {
        /** Размер зашифрованного блоба. */
        val sealedSize: Long get() = sealedSizeOf(size, piece)

        val isImage: Boolean get() = kind == Kind.Image

        /** GIF-файл, достаточно малый для проигрывания. */
        val isGif: Boolean get() = isGifFile && size in 1..GIF_PLAYED_MAX_BYTES

        /** Файл GIF по mime или расширению. */
        val isGifFile: Boolean
            get() = kind == Kind.File && (mime?.lowercase() == "image/gif" || name.lowercase().endsWith(".gif"))
        val isVoice: Boolean get() = kind == Kind.Voice
        val isVideo: Boolean
            get() = kind == Kind.Video || kind == Kind.Round ||
                (kind == Kind.File && MediaRefs.isVideo(name, mime))
        val isRound: Boolean get() =
            kind == Kind.Round || (isVideo && MediaRefs.isRound(name))

        /** Волна голосового; `null`, если её нет или base64 битый. */
        fun waveBytes(): ByteArray? = wave?.let {
            runCatching { Base64.getDecoder().decode(it) }.getOrNull()
        }

        /**
         * Unlike waveBytes and thumbBytes, bad base64 here throws rather than returning null.
         */
        fun keyBytes(): ByteArray = Base64.getDecoder().decode(key)

        /** Эскиз; `null`, если его нет или base64 битый. */
        fun thumbBytes(): ByteArray? = thumb?.let {
            runCatching { Base64.getDecoder().decode(it) }.getOrNull()
        }
    }

    data class Uploaded(
        val blob: String, val key: ByteArray, val sha256: String,
        val piece: Int? = null,
        val meta: Ref? = null,
    ) {
        /** Ref с адресом, ключом и хешем залитого блоба. */
        fun placed(ref: Ref) = (meta ?: ref).copy(
            blob = blob, key = b64(key), sha256 = sha256, piece = piece,
        )

        /**
         * The override exists because a data class compares ByteArray fields by reference.
         */
        override fun equals(other: Any?): Boolean =
            other is Uploaded && other.blob == blob && other.key.contentEquals(key) &&
                other.sha256 == sha256 && other.piece == piece

        /**
         * Only blob is hashed, because ByteArray has no content hash. Equal objects always share
         * blob, so this stays consistent with equals.
         */
        override fun hashCode(): Int = blob.hashCode()
    }

    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /** Мета-блок сообщения со списком файлов. */
    fun meta(files: List<Ref>, placeholder: Boolean): JsonObject = jsonOf(
        "v" to 1,
        "placeholder" to placeholder,
        "files" to files.map { refJson(it) },
    )

    /** Описание одного файла в мета-блоке; пустые поля не пишутся. */
    fun refJson(f: Ref): JsonObject = JsonObject(buildMap<String, JsonElement> {
        // These keys must match the ones parseRef reads back.
        put("blob", f.blob.toJsonElement())
        put("key", f.key.toJsonElement())
        put("name", f.name.toJsonElement())
        f.mime?.let { put("mime", it.toJsonElement()) }
        put("size", f.size.toJsonElement())
        put("kind", f.kind.id.toJsonElement())
        f.width?.let { put("width", it.toJsonElement()) }
        f.height?.let { put("height", it.toJsonElement()) }
        f.thumb?.let { put("thumb", it.toJsonElement()) }
        f.durationMs?.let { put("durationMs", it.toJsonElement()) }
        f.wave?.let { put("wave", it.toJsonElement()) }
        f.sha256?.let { put("sha256", it.toJsonElement()) }
        f.piece?.let { put("piece", it.toJsonElement()) }
    })

    fun parse(meta: JsonElement?): List<Ref> =
        getArr(meta[META]["files"])?.mapNotNull(::parseRef).orEmpty()

    fun parseRef(f: JsonElement?): Ref? {
        val blob = getStr(f["blob"]) ?: return null
        val key = getStr(f["key"]) ?: return null
        return Ref(
            blob, key,
            getStr(f["name"])?.takeIf { it.isNotBlank() } ?: "файл",
            getStr(f["mime"]), getLong(f["size"]) ?: 0L,
            Kind.entries.find { it.id == getStr(f["kind"]) } ?: Kind.File,
            width = getLong(f["width"])?.toInt(),
            height = getLong(f["height"])?.toInt(),
            thumb = getStr(f["thumb"]),
            durationMs = getLong(f["durationMs"])?.toInt(),
            wave = getStr(f["wave"]),
            sha256 = getStr(f["sha256"]),
            // Размер куска не больше 16 МиБ, иначе поле игнорируется.
            piece = getLong(f["piece"])?.toInt()?.takeIf { it in 1..(16 shl 20) },
        )
    }

    /** Мета помечена как заглушка. */
    fun isPlaceholder(meta: JsonElement?): Boolean =
        getBool(meta[META]["placeholder"]) == true

    /** Текст пузыря вместо вложений. */
    fun placeholderText(files: List<Ref>): String {
        val pictures = files.count { it.isImage }
        val others = files.filterNot { it.isImage }
        return when {
            files.isEmpty() -> ""
            // The single-file voice, round and video cases are checked before the counting cases.
            // Only kind Video gets the video text, so a File-kind video without a round name is
            // counted as a file.
            files.size == 1 && files[0].isVoice ->
                "🎤 Голосовое" + (files[0].durationMs?.let { " ${clock(it)}" } ?: "")
            files.size == 1 && files[0].isRound ->
                "⭕ Видеосообщение" + (files[0].durationMs?.let { " ${clock(it)}" } ?: "")
            files.size == 1 && files[0].kind == Kind.Video ->
                "🎬 Видео" + (files[0].durationMs?.let { " ${clock(it)}" } ?: "")
            // Here files is non-empty and has only images, so pictures is at least 1.
            others.isEmpty() -> if (pictures == 1) "📷 Фото" else "📷 $pictures фото"
            pictures == 0 && others.size == 1 -> "📎 ${others.single().name}"
            pictures == 0 -> "📎 ${others.size} ${filesWord(others.size)}"
            else -> "📎 ${files.size} ${filesWord(files.size)}"
        }
    }

    fun clock(ms: Int): String {
        val s = ms / 1000
        // Minutes are not wrapped into hours: 65400 ms gives "1:05", 3725000 ms gives "62:05".
        return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }

    private fun filesWord(n: Int) = ruPlural(n, "файл", "файла", "файлов")

    /** Сообщение о превышении лимита размера. */
    fun overLimit(what: String = "файл", limit: Long = MAX_BYTES): String =
        "$what больше ${sizeLabel(limit)}"

    /** Размер для показа человеку. */
    fun sizeLabel(bytes: Long): String = when {
        bytes < 1024 -> "$bytes Б"
        // Kilobytes round up: 1025 bytes shows as "2 КБ".
        bytes < (1 shl 20) -> "${(bytes + 1023) / 1024} КБ"
        // 1048576000 is 1000 MiB, which keeps "1000,0 МБ" from appearing. That size shows as "1
        // ГБ", since 0.98 formats as "1,0" and the ",0" is dropped. MAX_BYTES shows as "2 ГБ".
        bytes < 1_048_576_000L -> "%.1f МБ".format(Locale.forLanguageTag("ru"), bytes / 1048576.0)
        else -> "%.1f ГБ".format(Locale.forLanguageTag("ru"), bytes / 1073741824.0).replace(",0 ", " ")
    }

    /**
     * Картинка из [files] для ссылки [url]: по номеру из ссылки, иначе по
     * имени файла, иначе по имени без расширения среди `.jpg`.
     */
    fun pictureFor(url: String, files: List<Ref>): Ref? {
        // The name without its last extension, or the whole name if it has no dot.
        fun base(s: String) = s.substringBeforeLast('.', s)

        val index = PeopleFileLinks.indexOf(url)
        // An index in the link decides alone. If it points past the list or at a non-image, the
        // result is null with no name fallback.
        if (index != null) return files.getOrNull(index)?.takeIf { it.isImage }
        val pictures = files.filter { it.isImage }
        // Web links never resolve to an attachment.
        if (pictures.isEmpty() || MarkdownImages.isWeb(url)) return null
        val name = MarkdownImages.nameOf(url)
        return pictures.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: pictures.firstOrNull {
                it.name.endsWith(".jpg", ignoreCase = true) &&
                    base(it.name).equals(base(name), ignoreCase = true)
            }
    }
}
