/*
 * Reads title, artist, album, duration and embedded cover from the first bytes of an audio file,
 * and from its last bytes when needed, without decoding any audio. It works on MP3, MP4-family,
 * FLAC, Ogg and WAV. The entry points are of(File) for a local file and parse(head, tail, size)
 * for bytes from any other source. parse chooses one format reader from the leading signature.
 * Each reader walks its container with the bounds-checked byte helpers at the end of the object
 * and builds one Info. Callers of parse must pass a tail that ends at the real end of the stream,
 * because the ID3v1 tag and the last Ogg page are looked for there.
 */
package com.zenmerex.app.core.player

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Чтение реальных метаданных аудио: MP3 (ID3v1/ID3v2 + расчёт длительности по
 * Xing/VBRI/битрейту), M4A/AAC (iTunes-подобные атомы), FLAC (Vorbis-комменты
 * и вшитый PICTURE), Ogg (Vorbis/Opus комменты), WAV (LIST INFO). Без сторонних
 * зависимостей, только чтение заголовков; читает первые [HEAD_BYTES] (+ хвост для
 * ID3v1/Ogg) вместо всего файла.
 */
object AudioTags {
    /**
     * Result of a parse: every field is nullable and stays null when the format has no such tag or
     * the bytes read do not reach it.
     */
    class Info(
        val title: String?,
        val artist: String?,
        val album: String?,
        val durationMs: Long?,
        val cover: ByteArray?,
    ) {
        /**
         * True when title, artist, cover and duration are all null; album is not part of the
         * check, so an album-only result still counts as empty.
         */
        val empty get() = title == null && artist == null && cover == null && durationMs == null
    }

    /** Лимит чтения для тегов и длительности. */
    const val HEAD_BYTES = 4 * 1024 * 1024
    /** Хвост для ID3v1 (128 байт) и последней страницы Ogg. */
    const val TAIL_BYTES = 64 * 1024

    /** Расширения, которые реально могут содержать метаданные/длительность для этого класса. */
    val EXTENSIONS = setOf("mp3", "m4a", "aac", "mp4a", "ogg", "oga", "opus", "flac", "wav", "wave")

    /** Определяем, что локальный файл — аудио (по расширению/MIME). */
    fun isAudio(name: String, mimeType: String? = null): Boolean {
        // An audio/ MIME type decides at once; otherwise the file extension decides.
        if (mimeType?.startsWith("audio/") == true) return true
        // A name without a dot gives an empty extension, which is never in EXTENSIONS.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in EXTENSIONS
    }

    /** Разбор локального файла: читаем голову и, при нужде, хвост, потом парсим. */
    fun of(file: File): Info? = runCatching {
        // Any exception thrown while reading or parsing is caught by runCatching and turned into a
        // null result.
        val size = file.length()
        // Reads at most HEAD_BYTES. A file shorter than that is read whole and gets an empty tail.
        val head = FileInputStream(file).use {
            it.readUpTo(minOf(size, HEAD_BYTES.toLong()).toInt())
        }
        // The tail starts no earlier than the end of the head, so the two never overlap. For a
        // 10,485,760-byte file, skipAt is 10,420,224 and the tail holds the last 65,536 bytes. For
        // a 4,200,000-byte file, skipAt is 4,194,304 and the tail is only 5,696 bytes.
        val tail = if (size > head.size) {
            FileInputStream(file).use { ins ->
                val skipAt = maxOf(head.size.toLong(), size - TAIL_BYTES)
                var skipped = 0L
                // InputStream.skip may skip fewer bytes than asked, so the loop repeats until
                // skipAt is reached or skip stops making progress.
                while (skipped < skipAt) {
                    val s = ins.skip(skipAt - skipped)
                    if (s <= 0L) break
                    skipped += s
                }
                // readUpTo returns a shorter array if the stream ends early, so a short read does
                // not throw here.
                ins.readUpTo((size - skipAt).toInt())
            }
        } else ByteArray(0)
        parse(head, tail, size)
    }.getOrNull()

    /**
     * Fills up to n bytes, calling read until n bytes are in or read returns 0 or -1.
     */
    private fun InputStream.readUpTo(n: Int): ByteArray {
        val buf = ByteArray(n)
        var total = 0
        while (total < n) {
            val read = read(buf, total, n - total)
            if (read <= 0) break
            total += read
        }
        // The buffer is trimmed to the bytes actually read, so callers can rely on size as the
        // real length.
        return if (total == n) buf else buf.copyOf(total)
    }

    /**
     * Разбор по голове/хвосту заранее известного полного размера — для источников
     * без локального файла. Формат определяется по сигнатуре начала, так что
     * вызывающему всё равно, откуда взялись байты.
     */
    fun parse(head: ByteArray, tail: ByteArray, size: Long): Info? = when {
        // Branch order matters: a leading ID3 tag or a bare MPEG Layer III frame header is checked
        // first. Any other input with an unknown signature returns null.
        startsWith(head, "ID3") || isMpegFrame(head, 0) -> mp3(head, tail, size)
        // MP4-family files have their first atom's type at offset 4, and it must be "ftyp".
        head.size >= 12 && ascii(head, 4, 4) == "ftyp" -> mp4(head)
        startsWith(head, "fLaC") -> flac(head)
        startsWith(head, "OggS") -> ogg(head, tail, size)
        startsWith(head, "RIFF") && ascii(head, 8, 4) == "WAVE" -> wav(head, size)
        else -> null
    }

    // ── MP3: ID3v2 (v2.2/2.3/2.4) + ID3v1 + расчёт длительности ──────────────

    private fun mp3(head: ByteArray, tail: ByteArray, fileSize: Long): Info {
        var title: String? = null
        var artist: String? = null
        var album: String? = null
        var cover: ByteArray? = null
        // ID3v1 is never read into this value. It stays 0 when there is no ID3v2 tag.
        var tagEnd = 0  // конец ID3-тега (с футером) — с этого начинается аудио

        // ID3v2 header: "ID3", major version at byte 3, revision at 4, flags at 5, and a syncsafe
        // body size at 6..9.
        if (startsWith(head, "ID3") && head.size >= 10) {
            val major = head[3].toInt()
            val afterHeader = head[5]
            // Флаг 0x10 — футер, ещё 10 байт после тела тега.
            val tagSize = syncsafe(head, 6)
            // The 10-byte header and, when present, the 10-byte footer are added to the body size.
            // This gives the offset where audio starts.
            val body = tagSize + 10 + if ((afterHeader.toInt() and 0x10) != 0) 10 else 0
            tagEnd = body
            // Frames are parsed only within the bytes actually held in head; the footer is
            // excluded.
            val end = minOf(head.size, tagSize + 10)
            // При флаге unsynchronisation (v2.2/v2.3) из тела вычищаются FF 00 → FF,
            // и смещения рамок верны только относительно раскодированного тела.
            val raw = head.copyOfRange(10, end)
            // Flag 0x80 means unsynchronisation of the whole tag; it is undone only for major
            // versions up to 3.
            val payload = if (major <= 3 && (afterHeader.toInt() and 0x80) != 0) unsync(raw) else raw
            var p = 0
            // Flag 0x40 marks an extended header; p skips it so that frame parsing starts at the
            // first frame.
            if (afterHeader.toInt() and 0x40 != 0 && payload.size >= 4) {
                // Расширенный заголовок в начале тела, его длина:
                // syncsafe в v2.4, обычная (без своих 4 байт) в v2.3.
                p = if (major >= 4) syncsafe(payload, 0) else be32(payload, 0) + 4
            }
            // v2.2: 3-байтный ID, 24-битный размер, заголовок 6 байт.
            val idLen = if (major == 2) 3 else 4
            // v2.4 размеры рамок — синхросейф, v2.3 — обычные.
            val frameHead = if (major == 2) 6 else 10
            // Walks the frames back to back. Each step needs a full frame header inside the
            // payload.
            while (p + frameHead <= payload.size) {
                val id = ascii(payload, p, idLen)
                // A zero byte where a frame ID should be is padding, which ends the frame list.
                if (id.isEmpty() || id[0] == '\u0000') break
                val size = when (major) {
                    2 -> be24(payload, p + 3)
                    3 -> be32(payload, p + 4)
                    else -> syncsafe(payload, p + 4)
                }
                // A zero or overrunning size ends the walk instead of reading past the payload.
                if (size <= 0 || p + frameHead + size > payload.size) break
                val frameAt = p + frameHead
                // In v2.4, the frame flags sit in the second flag byte (offset 9 of the frame
                // header). Bit 0x01 adds a 4-byte length prefix and bit 0x02 means the frame is
                // unsynchronised.
                var data = payload.copyOfRange(frameAt, frameAt + size)
                if (major >= 4) {
                    // Флаги v2.4: data length indicator (лишние 4 байта в
                    // начале), per-frame unsynchronisation (в v2.3 не бывает).
                    val flags = payload[p + 9].toInt() and 0xFF
                    if (flags and 0x01 != 0 && data.size >= 4) data = data.copyOfRange(4, data.size)
                    if (flags and 0x02 != 0) data = unsync(data)
                }
                // The first frame of each kind wins. Because TPE2/TP2 fill artist too, whichever
                // artist frame comes first in the tag is kept.
                when (id) {
                    "TIT2", "TT2" -> if (title == null) title = id3Text(data)
                    "TPE1", "TP1", "TPE2", "TP2" -> if (artist == null) artist = id3Text(data)
                    "TALB", "TAL" -> if (album == null) album = id3Text(data)
                    "APIC" -> if (cover == null) cover = apic(data, v22 = false)
                    "PIC" -> if (cover == null) cover = apic(data, v22 = true)
                }
                // Moves to the next frame header: frameHead plus the size declared in the
                // original, undecoded frame header.
                p += frameHead + size
            }
        }

        // ID3v1 (128 байт в самом конце).
        val v1 = if (fileSize > head.size) tail else head
        // ID3v1 layout: "TAG", then title, artist and album as 30-byte fields. It only fills
        // fields that ID3v2 left null.
        if (v1.size >= 128 && ascii(v1, v1.size - 128, 3) == "TAG") {
            val t = v1.size - 128
            if (title == null) title = trimTag(latin(v1.copyOfRange(t + 3, t + 33)))
            if (artist == null) artist = trimTag(latin(v1.copyOfRange(t + 33, t + 63)))
            if (album == null) album = trimTag(latin(v1.copyOfRange(t + 63, t + 93)))
        }

        // Длительность: первый MPEG-кадр (с пропуском ведомого мусора), Xing/VBRI,
        // иначе грубо — размер аудио (всё между ID3-телом и ID3v1, без них) / битрейт.
        val id3v1Len = if (v1.size >= 128 && ascii(v1, v1.size - 128, 3) == "TAG") 128 else 0
        // audioSize excludes both tags. Example: a 5,000,000-byte file with a 1,034-byte ID3v2 tag
        // and an ID3v1 tag gives 4,998,838.
        val duration = mp3Duration(head, tagEnd, fileSize - tagEnd - id3v1Len)
        return Info(title, artist, album, duration, cover)
    }

    /**
     * Checks a 4-byte MPEG audio header: an all-ones first byte, the 0xE0 bits of the second byte,
     * and layer bits 01 (Layer III). It also rejects bitrate index 15 and sample-rate index 3.
     * Version bits are not checked here.
     */
    private fun isMpegFrame(b: ByteArray, at: Int): Boolean {
        if (at + 4 > b.size) return false
        if (b[at].toInt() and 0xFF != 0xFF) return false
        val b1 = b[at + 1].toInt()
        if (b1 and 0xE0 != 0xE0) return false           // 11 бит синхрослова
        if (b1 shr 1 and 0x03 != 0x01) return false     // слой 3 (MP3)
        val b2 = b[at + 2].toInt()
        if (b2 shr 4 and 0x0F == 0x0F) return false     // плохой индекс битрейта
        if (b2 shr 2 and 0x03 == 0x03) return false     // резервная частота
        return true
    }

    /**
     * Layer III bitrates in kbps, indexed by the 4-bit bitrate field. Index 0 (free format) maps
     * to 0, which disables the bitrate estimate.
     */
    private val BITRATES_V1_L3 = intArrayOf(
        0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0,
    )
    private val BITRATES_V2_L3 = intArrayOf(
        0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0,
    )
    /**
     * Sample rates in Hz. The row is chosen by MPEG version, the column by the 2-bit sample-rate
     * field.
     */
    private val RATES = arrayOf(
        intArrayOf(44100, 48000, 32000),   // MPEG 1
        intArrayOf(22050, 24000, 16000),   // MPEG 2
        intArrayOf(11025, 12000, 8000),    // MPEG 2.5
    )

    /**
     * Returns milliseconds from the first frame found. A frame count in a Xing/Info or VBRI header
     * is preferred; otherwise it falls back to audioSize divided by the first frame's bitrate.
     */
    private fun mp3Duration(head: ByteArray, audioStart: Int, audioSize: Long): Long? {
        // Ищем первый кадр не дальше 64 КБ от начала аудио (после ID3 бывает мусор).
        var at = audioStart
        // The scan stops 4 bytes before the end of head, so isMpegFrame and the header reads below
        // stay in bounds. If no frame is found, there is no duration at all.
        val scanEnd = minOf(head.size - 4, audioStart + 64 * 1024)
        while (at < scanEnd && !isMpegFrame(head, at)) at++
        if (at >= scanEnd) return null

        val version = (head[at + 1].toInt() shr 3) and 0x03   // 3=V1, 2=V2, 0=V2.5
        val mpeg1 = version == 3
        // Version bits 3 use the MPEG 1 table, 2 uses MPEG 2, and every other value uses the MPEG
        // 2.5 row.
        val srIndex = when (version) { 3 -> 0; 2 -> 1; else -> 2 }
        val rate = RATES[srIndex][head[at + 2].toInt() shr 2 and 0x03]
        val bitrateKbps = (if (mpeg1) BITRATES_V1_L3 else BITRATES_V2_L3)[head[at + 2].toInt() shr 4 and 0x0F]
        val channelMode = head[at + 3].toInt() shr 6 and 0x03
        val mono = channelMode == 3
        // MPEG 1 Layer III frames hold 1152 samples; MPEG 2 and 2.5 frames hold 576.
        val samplesPerFrame = if (mpeg1) 1152 else 576
        // The side-information size depends on version and on mono vs. other channel modes. The
        // Xing tag follows it directly.
        val sideInfo = if (mpeg1) (if (mono) 17 else 32) else (if (mono) 9 else 17)

        // Ищем Xing/Info в первом кадре — это по размеру точная длительность.
        val xingAt = at + 4 + sideInfo
        if (xingAt + 12 <= head.size &&
            (ascii(head, xingAt, 4) == "Xing" || ascii(head, xingAt, 4) == "Info")
        ) {
            // Flag bit 0x1 means a frame-count field follows the flags.
            val flags = be32(head, xingAt + 4)
            if (flags and 0x1 != 0) {
                val frames = be32(head, xingAt + 8).toLong() and 0xFFFFFFFFL
                // Example: 10,000 frames × 1152 samples × 1000 / 44,100 Hz = 261,224 ms.
                if (frames > 0) return frames * samplesPerFrame * 1000 / rate
            }
        }
        // VBRI (Fraunhofer): фиксированно через 32 байта после заголовка кадра.
        val vbriAt = at + 4 + 32
        // The VBRI tag's frame count sits 14 bytes into the tag.
        if (vbriAt + 18 <= head.size && ascii(head, vbriAt, 4) == "VBRI") {
            val frames = be32(head, vbriAt + 14).toLong() and 0xFFFFFFFFL
            if (frames > 0) return frames * samplesPerFrame * 1000 / rate
        }
        // Грубо: размер аудио / битрейт.
        if (bitrateKbps > 0 && audioSize > 0) return audioSize * 8 / bitrateKbps
        return null
    }

    /** Текстовый фрейм ID3: первый байт — кодировка, дальше строка. */
    private fun id3Text(data: ByteArray): String? {
        // The first byte is the text encoding, passed to decode with the rest of the frame.
        if (data.isEmpty()) return null
        return trimTag(decode(data[0].toInt(), data, 1, data.size))
    }

    /** APIC (v2.3/2.4) / PIC (v2.2) — данные картинки, проверенные по сигнатуре. */
    private fun apic(data: ByteArray, v22: Boolean): ByteArray? {
        // enc + mime([+/]...) + 0 + type + desc(0...) + data
        if (data.size < 4) return null
        // Layout for v2.3/2.4 is: encoding, a zero-terminated MIME type, a picture type byte, a
        // description in the frame's encoding, then image bytes. v2.2 has a fixed 3-byte format
        // instead of the MIME string.
        val enc = data[0].toInt()
        // For v2.2, position 4 is right after the encoding byte and the 3-byte format.
        var p = if (v22) 4 else {
            var q = 1
            while (q < data.size && data[q].toInt() != 0) q++
            q + 1
        }
        // Skips the picture-type byte before the description.
        p += 1  // тип картинки
        p = skipText(data, p, enc)
        // Whatever follows the description is taken as the image, and it is kept only if its
        // leading bytes match a known image signature.
        return if (p < data.size) {
            val img = data.copyOfRange(p, data.size)
            img.takeIf { looksLikeImage(it) }
        } else null
    }

    /** Пропуск null-терминированной строки нужной кодировки (0=Latin…3=UTF-8). */
    private fun skipText(b: ByteArray, from: Int, enc: Int): Int {
        // Returns the index just past the terminator: two zero bytes at an even step for UTF-16,
        // one zero byte otherwise.
        var p = from
        // Encodings 1 and 2 are UTF-16, so the terminator is a 16-bit zero checked at 2-byte steps
        // from the start.
        if (enc == 1 || enc == 2) {
            while (p + 1 < b.size && !(b[p].toInt() == 0 && b[p + 1].toInt() == 0)) p += 2
            return p + 2
        }
        while (p < b.size && b[p].toInt() != 0) p++
        return p + 1
    }

    /** Обратная синхрозащита: FF 00 → FF. */
    private fun unsync(b: ByteArray): ByteArray {
        val out = ByteArray(b.size)
        var j = 0
        var i = 0
        while (i < b.size) {
            out[j++] = b[i]
            // After an FF followed by 00, the 00 is skipped. Example: FF 00 E0 becomes FF E0.
            if (b[i].toInt() and 0xFF == 0xFF && i + 1 < b.size && b[i + 1].toInt() == 0) i++
            i++
        }
        // The output can only shrink, so it is cut to the bytes written.
        return out.copyOf(j)
    }

    // ── M4A / AAC: атомы moov > udta > meta > ilst ─────────────────────

    private fun mp4(head: ByteArray): Info? {
        var title: String? = null
        var artist: String? = null
        var album: String? = null
        var cover: ByteArray? = null

        // The moov atom must lie within head. If a large atom before it reaches past head, box
        // finds no moov and mp4 returns null.
        val moov = box(head, 0, head.size, "moov") ?: return null
        val mvhd = box(head, moov.first, moov.second, "mvhd")
        // mvhd body: version byte and 3 flag bytes, then times. Version 1 uses 64-bit creation and
        // modification times, so the timescale moves from offset 12 to 20 and the duration widens
        // to 64 bits. Example: timescale 44,100 and duration 7,938,000 give 180,000 ms.
        val duration = mvhd?.let { (s, e) ->
            if (e - s < 20) null
            else if (head[s].toInt() == 1 && e - s >= 32) {
                val ts = be32(head, s + 20).toLong() and 0xFFFFFFFFL
                val dur = (be32(head, s + 24).toLong() shl 32) or (be32(head, s + 28).toLong() and 0xFFFFFFFFL)
                if (ts > 0) dur * 1000 / ts else null
            } else {
                // Version 0: 32-bit creation and modification times come before the timescale.
                val ts = be32(head, s + 12).toLong() and 0xFFFFFFFFL
                val dur = be32(head, s + 16).toLong() and 0xFFFFFFFFL
                if (ts > 0) dur * 1000 / ts else null
            }
        }
        // Descends moov → udta → meta → ilst. A missing level at any step leaves ilst null.
        val ilst = box(head, moov.first, moov.second, "udta")?.let { (s, e) ->
            box(head, s, e, "meta")
        }?.let { (s, e) ->
            // У 'meta' перед дочерними атомами 4 байта версии+флагов.
            box(head, s + 4, e, "ilst")
        }
        if (ilst != null) {
            var p = ilst.first
            // Each ilst child is an item atom named by its 4-byte type. Its value sits in a nested
            // "data" atom.
            while (p + 8 <= ilst.second) {
                val size = be32(head, p).toLong() and 0xFFFFFFFFL
                // A size below 8 or past the ilst end stops the walk.
                if (size < 8 || p + size > ilst.second) break
                // The © in names like ©nam is byte 0xA9; latin maps it to U+00A9 because such
                // names have no byte ≥ 0xC0.
                val name = latin(head.copyOfRange(p + 4, p + 8))
                // The data atom body starts with 8 bytes (type and locale) before the value, so
                // bodies shorter than 8 are skipped.
                box(head, p + 8, (p + size).toInt(), "data")?.takeIf { it.second - it.first >= 8 }?.let { (ds, de) ->
                    val data = head.copyOfRange(ds + 8, de)
                    // The first item that fills a field wins. If aART comes before ©ART, the album
                    // artist becomes the artist.
                    when (name) {
                        "\u00A9nam" -> if (title == null) title = trimTag(data.decodeToString())
                        "\u00A9ART" -> if (artist == null) artist = trimTag(data.decodeToString())
                        "aART" -> if (artist == null) artist = trimTag(data.decodeToString())
                        "\u00A9alb" -> if (album == null) album = trimTag(data.decodeToString())
                        "covr" -> if (cover == null) cover = data.takeIf { looksLikeImage(it) }
                    }
                }
                p += size.toInt()
            }
        }
        return Info(title, artist, album, duration, cover)
    }

    /** Атом по типу в [from,to): возвращает границы его тела. */
    private fun box(b: ByteArray, from: Int, to: Int, type: String): Pair<Int, Int>? {
        // Scans sibling atoms in [from, to) and returns the body range of the first atom with the
        // given type, or null.
        var p = from
        while (p + 8 <= to) {
            var size = be32(b, p).toLong() and 0xFFFFFFFFL
            var header = 8
            // A size of 1 means a 64-bit size follows the type, which makes the header 16 bytes.
            if (size == 1L && p + 16 <= to) {   // 64-битный размер
                size = (be32(b, p + 8).toLong() shl 32) or (be32(b, p + 12).toLong() and 0xFFFFFFFFL)
                header = 16
            }
            // A size of 0 means the atom runs to the end of the enclosing range.
            if (size == 0L) size = (to - p).toLong()
            if (size < header) return null
            // The body end is clipped to `to`, so a matching atom cut off by the end of head still
            // returns its partial body.
            val end = minOf(to.toLong(), p + size).toInt()
            if (ascii(b, p + 4, 4) == type) return p + header to end
            // A non-matching atom that overruns the range ends the search, since the next header
            // position would be invalid.
            if (p + size > to) return null
            p += size.toInt()
        }
        return null
    }

    // ── FLAC: STREAMINFO (длительность), VORBIS_COMMENT, PICTURE ──────────────

    private fun flac(head: ByteArray): Info {
        // Metadata blocks start right after the 4-byte "fLaC" marker.
        var pos = 4
        var durationMs: Long? = null
        var comments = emptyMap<String, String>()
        var cover: ByteArray? = null
        while (pos + 4 <= head.size) {
            // The block header has the type in its low 7 bits, a last-block flag in bit 0x80 and a
            // 24-bit body length.
            val type = head[pos].toInt() and 0x7F
            val last = head[pos].toInt() and 0x80 != 0
            val len = be24(head, pos + 1)
            val body = pos + 4
            // A block that does not fit in head ends parsing; the fields found so far are kept.
            if (body + len > head.size) break
            when (type) {
                0 -> if (len >= 18) {
                    // STREAMINFO packs a 20-bit sample rate at body+10, read as 24 bits shifted
                    // right by 4. It also holds a 36-bit total-sample count: the low 4 bits of
                    // body+13, then 4 bytes.
                    val sampleRate = be24(head, body + 10) shr 4
                    val totalSamples = ((head[body + 13].toLong() and 0x0F) shl 32) or
                        (be32(head, body + 14).toLong() and 0xFFFFFFFFL)
                    // Example: 13,230,000 samples at 44,100 Hz give 300,000 ms.
                    if (sampleRate > 0 && totalSamples > 0) durationMs = totalSamples * 1000 / sampleRate
                }
                // Each VORBIS_COMMENT block replaces the map from any earlier one.
                4 -> comments = vorbisComments(head, body, body + len)
                6 -> if (cover == null) cover = flacPicture(head, body, body + len)
            }
            pos = body + len
            if (last) break
        }
        // A PICTURE block takes priority. Otherwise a base64 METADATA_BLOCK_PICTURE comment is
        // decoded with the same picture parser.
        val cover2 = cover ?: comments["METADATA_BLOCK_PICTURE"]?.let { pictureFromBase64(it) }
        return Info(
            title = comments["TITLE"], artist = comments["ARTIST"] ?: comments["ALBUMARTIST"],
            album = comments["ALBUM"], durationMs = durationMs, cover = cover2,
        )
    }

    /** Ключ=значение → карта тегов Vorbis (ALBUMARTIST, TRACKNUMBER, …) как в FLAC. */
    private fun vorbisComments(b: ByteArray, from: Int, to: Int): Map<String, String> {
        // Vorbis comment layout (little-endian): vendor length and vendor string, comment count,
        // then length-prefixed "KEY=value" strings.
        val out = LinkedHashMap<String, String>()
        var p = from
        if (p + 4 > to) return out
        // The vendor string is skipped unread.
        val vlen = le32(b, p); p += 4 + vlen
        if (p + 4 > to) return out
        val n = le32(b, p); p += 4
        // The loop runs n times at most. Running out of bytes returns the comments collected so
        // far.
        repeat(n) {
            if (p + 4 > to) return out
            val len = le32(b, p); p += 4
            if (len < 0 || p + len > to) return out
            // Each comment is decoded as UTF-8.
            val s = b.decodeToString(p, p + len); p += len
            val eq = s.indexOf('=')
            if (eq > 0) {
                val key = s.substring(0, eq).uppercase()
                // Keys are uppercased and the first value of each key is kept. Blank values are
                // dropped by trimTag.
                if (key !in out) trimTag(s.substring(eq + 1))?.let { out[key] = it }
            }
        }
        return out
    }

    /** METADATA_BLOCK_PICTURE: тип, mime, описание, размеры, данные. */
    private fun flacPicture(b: ByteArray, from: Int, to: Int): ByteArray? {
        // Picture layout (big-endian): type, MIME length and MIME, description length and
        // description, width, height, depth, color count, data length, data.
        var p = from + 4            // тип картинки
        if (p + 4 > to) return null
        p += 4 + be32(b, p)         // mime
        if (p + 4 > to) return null
        p += 4 + be32(b, p)         // описание
        // Width, height, depth and color count are four 32-bit fields, skipped unchecked.
        p += 16                     // w,h,depth,colors
        if (p + 4 > to) return null
        val size = be32(b, p); p += 4
        // The image is returned only when the declared length fits and the bytes look like a known
        // image format.
        return if (size > 0 && p + size <= to) b.copyOfRange(p, p + size)
            .takeIf { looksLikeImage(it) } else null
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun pictureFromBase64(text: String): ByteArray? = runCatching {
        // Malformed base64 throws, and runCatching turns that into null.
        val raw = Base64.Default.decode(text.trim())
        flacPicture(raw, 0, raw.size)
    }.getOrNull()

    // ── Ogg: Vorbis/Opus-комменты, длительность по granule последней страницы ──────

    private fun ogg(head: ByteArray, tail: ByteArray, fileSize: Long): Info? {
        // Only the identification packet and the comment packet are needed, so packet gathering
        // stops after two.
        val packets = oggPackets(head, maxPackets = 2)
        val id = packets.getOrNull(0) ?: return null
        var sampleRate = 0
        var preSkip = 0
        var opus = false
        when {
            // Vorbis identification packet: type 0x01 and "vorbis", with a little-endian sample
            // rate at offset 12.
            id.size >= 16 && id[0].toInt() == 0x01 && ascii(id, 1, 6) == "vorbis" -> {
                sampleRate = le32(id, 12)
            }
            id.size >= 12 && ascii(id, 0, 8) == "OpusHead" -> {
                opus = true
                // Opus granule positions always count 48 kHz samples, whatever the input rate.
                sampleRate = 48000
                // The pre-skip count sits at offset 10 of OpusHead and is subtracted from the
                // final granule.
                preSkip = le16(id, 10)
            }
            else -> {}  // неизвестный кодек: без частоты, длительности не будет
        }
        // The comment packet must match the codec of the first packet. Vorbis comments start after
        // 7 bytes (type 0x03 plus "vorbis"); Opus comments start after "OpusTags".
        val comments = packets.getOrNull(1)?.let { c ->
            when {
                !opus && c.size > 7 && c[0].toInt() == 0x03 && ascii(c, 1, 6) == "vorbis" ->
                    vorbisComments(c, 7, c.size)
                opus && c.size > 8 && ascii(c, 0, 8) == "OpusTags" ->
                    vorbisComments(c, 8, c.size)
                else -> null
            }
        } ?: emptyMap()
        // Длительность — granule последней Ogg-страницы (берём с хвоста файла).
        val source = if (fileSize > head.size) tail else head
        var durationMs: Long? = null
        // Scans backward for the last "OggS" capture pattern that leaves room for a full 27-byte
        // page header.
        var at = source.size - 27
        while (at >= 0) {
            if (ascii(source, at, 4) == "OggS") {
                // The granule position is a little-endian 64-bit value at page offset 6. Only the
                // last page found is used, then the scan stops.
                val granule = le64(source, at + 6)
                if (granule > 0 && sampleRate > 0)
                    // Example for Opus: granule 480,312, pre-skip 312 → 480,000 × 1000 / 48,000 =
                    // 10,000 ms.
                    durationMs = (granule - preSkip).coerceAtLeast(0) * 1000 / sampleRate
                break
            }
            at--
        }
        return Info(
            title = comments["TITLE"],
            artist = comments["ARTIST"] ?: comments["ALBUMARTIST"],
            album = comments["ALBUM"],
            durationMs = durationMs,
            cover = comments["METADATA_BLOCK_PICTURE"]?.let { pictureFromBase64(it) },
        )
    }

    /** Первые [maxPackets] полных пакетов из потока Ogg-страниц. */
    private fun oggPackets(b: ByteArray, maxPackets: Int): List<ByteArray> {
        // Reassembles packets from page segments. A 255-byte segment means the packet continues,
        // so partial carries over across pages.
        val out = ArrayList<ByteArray>()
        var partial = ByteArrayOutputStream()
        var p = 0
        while (p + 27 <= b.size && out.size < maxPackets) {
            if (ascii(b, p, 4) != "OggS") break
            // The page header is 27 bytes, and its last byte is the segment count. The lacing
            // table follows it.
            val segCount = b[p + 26].toInt() and 0xFF
            val segTable = p + 27
            var data = segTable + segCount
            if (data > b.size) break
            for (i in 0 until segCount) {
                val len = b[segTable + i].toInt() and 0xFF
                if (data + len > b.size) return out
                partial.write(b, data, len)
                data += len
                // Example: lacing values 255, 255, 10 form one 520-byte packet.
                if (len < 255) {    // пакет завершён
                    out += partial.toByteArray()
                    partial = ByteArrayOutputStream()
                    if (out.size >= maxPackets) return out
                }
            }
            // The next page starts right after the last segment of this page.
            p = data
        }
        return out
    }

    // ── WAV: LIST INFO (IPRD=альбом, INAM=заголовок, IART=исполнитель) ────────

    private fun wav(head: ByteArray, fileSize: Long): Info {
        // RIFF chunks start after the 12-byte "RIFF", size, "WAVE" header. All sizes are
        // little-endian.
        var pos = 12
        var title: String? = null
        var artist: String? = null
        var album: String? = null
        var byteRate = 0
        var dataSize = -1L
        while (pos + 8 <= head.size) {
            val id = ascii(head, pos, 4)
            // Chunk sizes are read as unsigned 32-bit values.
            val size = le32(head, pos + 4).toLong() and 0xFFFFFFFFL
            val body = pos + 8
            when (id) {
                "fmt " -> if (body + 12 <= head.size) byteRate = le32(head, body + 8)
                "data" -> { dataSize = minOf(size, fileSize - body); break }
                "LIST" -> if (body + 4 <= head.size && ascii(head, body, 4) == "INFO") {
                    // INFO sub-chunks are walked within the LIST body, clipped to head. Later
                    // INAM/IART/IPRD values overwrite earlier ones.
                    var q = body + 4
                    val end = minOf(head.size.toLong(), body + size).toInt()
                    while (q + 8 <= end) {
                        val fid = ascii(head, q, 4)
                        val flen = le32(head, q + 4)
                        // A negative or overrunning sub-chunk length ends the INFO walk.
                        if (flen < 0 || q + 8 + flen > end) break
                        val value = trimTag(head.decodeToString(q + 8, q + 8 + flen))
                        when (fid) {
                            "INAM" -> title = value
                            "IART" -> artist = value
                            "IPRD" -> album = value
                        }
                        // Odd-length sub-chunks are followed by one pad byte.
                        q += 8 + flen + flen % 2
                    }
                }
            }
            // Chunks also pad to even sizes. The next offset is capped at Int.MAX_VALUE before
            // narrowing to Int.
            pos = (body + size + size % 2).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
        // Uses the byte rate from "fmt " (offset 8 of its body). Example: 17,640,000 data bytes at
        // 176,400 bytes/s give 100,000 ms. Chunks after "data" are not read, because the loop
        // breaks there.
        val durationMs = if (byteRate > 0 && dataSize > 0) dataSize * 1000 / byteRate else null
        return Info(title, artist, album, durationMs, null)
    }

    // ── общие хелперы ─────────────────────────────────────────────────────────

    /** Раскодировка ID3-текста по байту кодировки. */
    private fun decode(enc: Int, b: ByteArray, from: Int, to: Int): String = when (enc) {
        // Maps the ID3 encoding byte to a decoder. Unknown values fall through to latin.
        1 -> utf16(b, from, to, bigEndian = null)        // UTF-16 с BOM
        2 -> utf16(b, from, to, bigEndian = true)        // UTF-16BE без BOM
        3 -> b.decodeToString(from, to)                  // UTF-8
        else -> latin(b.copyOfRange(from, to))           // ISO-8859-1 или CP1251 (см. latin)
    }

    private fun utf16(b: ByteArray, from: Int, to: Int, bigEndian: Boolean?): String {
        var p = from
        // Without a BOM, encoding 1 is read as big-endian.
        var be = bigEndian ?: true
        if (bigEndian == null && p + 1 < to) {      // разбираем BOM
            val b0 = b[p].toInt() and 0xFF
            val b1 = b[p + 1].toInt() and 0xFF
            when {
                b0 == 0xFF && b1 == 0xFE -> { be = false; p += 2 }
                b0 == 0xFE && b1 == 0xFF -> { be = true; p += 2 }
            }
        }
        val sb = StringBuilder()
        // Reads whole 16-bit units; an odd trailing byte is ignored.
        while (p + 1 < to) {
            val a = b[p].toInt() and 0xFF
            val c = b[p + 1].toInt() and 0xFF
            val ch = if (be) (a shl 8) or c else (c shl 8) or a
            // A zero unit ends the text, which drops the terminator and anything after it.
            if (ch == 0) break
            // Surrogate pairs are appended unit by unit, so they stay intact.
            sb.append(ch.toChar()); p += 2
        }
        return sb.toString()
    }

    /** Latin-1 с распознаванием кириллицы CP1251 (ID3v1 и не-UTF ID3v2); строка до первого нуля. */
    internal fun latin(b: ByteArray): String {
        // CP1251 is assumed only if some byte is ≥ 0xC0 and every byte in 0x80..0xBF is one of the
        // listed CP1251 punctuation and letter codes.
        val hasCyr = b.count { it.toInt() and 0xFF >= 0xC0 } > 0
        // Переразбирать в кириллицу безопасно только если в 0x80..0xBF нет байтов, кроме
        // типографики CP1251 (Ё, ё, №, «, », –, —) — иначе файл в настоящем Latin-1 (é, ©, ®, …) испортим.
        val isCp1251 = hasCyr && b.none { (it.toInt() and 0xFF).let { v -> v in 0x80..0xBF && v != 0xA8 && v != 0xB8 && v != 0xB9 && v != 0xAB && v != 0xBB && v != 0x96 && v != 0x97 } }
        val sb = StringBuilder()
        for (x in b) {
            val v = x.toInt() and 0xFF
            if (v == 0) break
            sb.append(
                when {
                    // Without CP1251, each byte maps to the same code point (Latin-1).
                    !isCp1251 -> v.toChar()
                    // Bytes 0xC0..0xFF map in order to U+0410..U+044F; for example 0xC0 → 'А' and
                    // 0xFF → 'я'.
                    v >= 0xC0 -> (v + 0x410 - 0xC0).toChar()    // А..я → U+0410…
                    v == 0xA8 -> 'Ё'
                    v == 0xB8 -> 'ё'
                    v == 0xB9 -> '\u2116'   // №
                    v == 0xAB -> '«'
                    v == 0xBB -> '»'
                    v == 0x96 -> '–'
                    v == 0x97 -> '—'
                    else -> v.toChar()
                }
            )
        }
        return sb.toString()
    }

    /** Отрезает нули, пробелы и управляющие символы по краям; пустая строка → null. */
    private fun trimTag(s: String): String? {
        // Trims from the front first, then from the back, using the same test: any char ≤ space,
        // which includes NUL and control characters.
        var lo = 0
        var hi = s.length - 1
        var trimmingTail = false
        while (lo <= hi) {
            val c = s[if (trimmingTail) hi else lo]
            val cut = c <= ' ' || c == '\u0000'
            if (!trimmingTail) {
                if (cut) lo++ else trimmingTail = true
            } else {
                if (cut) hi-- else break
            }
        }
        return s.substring(lo, hi + 1).takeIf { it.isNotEmpty() }
    }

    /**
     * Requires more than 8 bytes plus a JPEG, PNG, RIFF or GIF signature at the start.
     */
    private fun looksLikeImage(b: ByteArray): Boolean =
        b.size > 8 && (
            (b[0].toInt() and 0xFF == 0xFF && b[1].toInt() and 0xFF == 0xD8) ||  // JPEG
                ascii(b, 1, 3) == "PNG" ||                                       // PNG
                ascii(b, 0, 4) == "RIFF" ||                                      // WebP
                ascii(b, 0, 3) == "GIF"
            )

    private fun startsWith(b: ByteArray, s: String): Boolean =
        b.size >= s.length && ascii(b, 0, s.length) == s

    private fun ascii(b: ByteArray, at: Int, n: Int): String {
        // Out-of-range reads return an empty string, so signature comparisons simply fail instead
        // of throwing.
        if (at < 0 || at + n > b.size) return ""
        return CharArray(n) { (b[at + it].toInt() and 0xFF).toChar() }.concatToString()
    }

    /**
     * The integer readers return 0 when the bytes run past the end. Callers treat a zero size or
     * count as a stop or a skip.
     */
    private fun be32(b: ByteArray, at: Int): Int {
        if (at + 4 > b.size) return 0
        return (b[at].toInt() and 0xFF shl 24) or (b[at + 1].toInt() and 0xFF shl 16) or
            (b[at + 2].toInt() and 0xFF shl 8) or (b[at + 3].toInt() and 0xFF)
    }

    /**
     * 24-bit big-endian, as used by FLAC block lengths and ID3v2.2 frame sizes.
     */
    private fun be24(b: ByteArray, at: Int): Int {
        if (at + 3 > b.size) return 0
        return (b[at].toInt() and 0xFF shl 16) or (b[at + 1].toInt() and 0xFF shl 8) or
            (b[at + 2].toInt() and 0xFF)
    }

    private fun le16(b: ByteArray, at: Int): Int {
        if (at + 2 > b.size) return 0
        return (b[at].toInt() and 0xFF) or (b[at + 1].toInt() and 0xFF shl 8)
    }

    private fun le32(b: ByteArray, at: Int): Int {
        if (at + 4 > b.size) return 0
        return (b[at].toInt() and 0xFF) or (b[at + 1].toInt() and 0xFF shl 8) or
            (b[at + 2].toInt() and 0xFF shl 16) or (b[at + 3].toInt() and 0xFF shl 24)
    }

    /**
     * Low word first. The high word's sign extension is discarded by the 32-bit left shift.
     */
    private fun le64(b: ByteArray, at: Int): Long =
        (le32(b, at).toLong() and 0xFFFFFFFFL) or (le32(b, at + 4).toLong() shl 32)

    /**
     * Syncsafe integers carry 7 bits per byte, 28 bits in all. Example: 00 00 02 01 → 2 × 128 + 1
     * = 257.
     */
    private fun syncsafe(b: ByteArray, at: Int): Int {
        if (at + 4 > b.size) return 0
        return (b[at].toInt() and 0x7F shl 21) or (b[at + 1].toInt() and 0x7F shl 14) or
            (b[at + 2].toInt() and 0x7F shl 7) or (b[at + 3].toInt() and 0x7F)
    }
}
