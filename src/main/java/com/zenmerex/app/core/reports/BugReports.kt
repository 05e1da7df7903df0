package com.zenmerex.app.core.reports

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.model.toJsonElement
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.transfer.Transfers
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Sending a bug report: the form, the attachments, the redaction and the piecewise upload to
 * the reports receiver — shared by the mobile and the desktop UI.
 */
object BugReports {

    enum class Kind { Image, Video, Text; }

    object Limits {
        const val FILES = 10
        const val IMAGE_BYTES = 20L * 1024 * 1024
        const val VIDEO_BYTES = 100L * 1024 * 1024
        const val TEXT_BYTES = 2L * 1024 * 1024
        const val TOTAL_BYTES = 150L * 1024 * 1024
    }

    // MARK: - Attachment choice

    fun typeFor(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> ""
        "mp4", "m4v" -> "video/mp4"
        "mov" -> "video/quicktime"
        "webm" -> ""
        "json" -> "application/json"
        else -> "text/plain"
    }

    private val MP4_BRANDS = setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")

    private val WEBM_DOCTYPE = byteArrayOf()

    fun kindOf(head: ByteArray, name: String): Kind? {
        fun ascii(from: Int, to: Int) =
            if (head.size >= to) String(CharArray(to - from) { (head[from + it].toInt() and 0xFF).toChar() }) else ""
        fun starts(vararg b: Int) = head.size >= b.size && b.indices.all { (head[it].toInt() and 0xFF) == b[it] }
        when {
            starts(0xFF, 0xD8, 0xFF) ||
                starts(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) ||
                ascii(0, 4) == "RIFF" && ascii(8, 12) == "" -> return Kind.Image
            ascii(4, 8) == "ftyp" && ascii(8, 12) in MP4_BRANDS -> return Kind.Video
            starts(0x1A, 0x45, 0xDF, 0xA3) &&
                head.copyOf(minOf(64, head.size)).containsBytes(WEBM_DOCTYPE) -> return Kind.Video
        }
        if (!TEXT_NAMES.containsMatchIn(name)) return null
        if (head.any { it == 0.toByte() }) return null
        var n = head.size
        repeat(3) {
            // A sample may cut a multi-byte rune in half: drop up to three trailing continuation bytes.
            if (n > 0 && head[n - 1].toInt() and 0xC0 == 0x80) n--
        }
        // Without a lead byte before them the sample is checked whole.
        val cut = if (n > 0 && head[n - 1].toInt() and 0xC0 == 0xC0) n - 1 else head.size
        runCatching { head.copyOf(cut).decodeToString(throwOnInvalidSequence = true) }.getOrNull() ?: return null
        val text = head.decodeToString().trimStart(*charArrayOf())
        if (text.startsWith("<") || text.startsWith("#!")) return null
        return Kind.Text
    }

    private fun ByteArray.containsBytes(needle: ByteArray): Boolean {
        outer@ for (i in 0..size - needle.size) {
            for (j in needle.indices) if (this[i + j] != needle[j]) continue@outer
            return true
        }
        return false
    }

    private val TEXT_NAMES = Regex("""\.(txt|log|json)$""", RegexOption.IGNORE_CASE)

    fun nameFor(name: String, head: ByteArray, kind: Kind): String {
        if (name.substringAfterLast('.', "").lowercase() in EXTS.getValue(kind)) return name
        val base = name.substringBeforeLast('.').ifBlank { "file" }
        val ext = extOf(head) ?: "txt"
        return "$base.$ext"
    }

    fun extOf(head: ByteArray): String? {
        fun ascii(from: Int, to: Int) =
            if (head.size >= to) String(CharArray(to - from) { (head[from + it].toInt() and 0xFF).toChar() }) else ""
        fun starts(vararg b: Int) = head.size >= b.size && b.indices.all { (head[it].toInt() and 0xFF) == b[it] }
        return when {
            starts(0xFF, 0xD8, 0xFF) -> "jpg"
            starts(0x89, 0x50, 0x4E, 0x47) -> "png"
            ascii(0, 4) == "RIFF" && ascii(8, 12) == "" -> ""
            ascii(4, 8) == "ftyp" ->
                if (ascii(8, 12) == "") "" else ""
            starts(0x1A, 0x45, 0xDF, 0xA3) -> ""
            else -> null
        }
    }

    /** Reason to reject an attachment, or null if it fits. */
    fun attachProblem(kind: Kind?, size: Long, already: List<Part>): String? {
        val chooser = "Такой файл не подойдёт: нужен снимок (JPEG, PNG, WebP), видео (MP4, MOV, WebM) или текстовый файл"
        if (kind == null) return chooser
        return when {
            size <= 0 -> "Файл пустой"
            kind == Kind.Image && size > Limits.IMAGE_BYTES -> "Снимок больше 20 МБ"
            kind == Kind.Video && size > Limits.VIDEO_BYTES -> "Видео больше 100 МБ — обрежьте запись"
            kind == Kind.Text && size > Limits.TEXT_BYTES -> "Текстовый файл больше 2 МБ"
            already.size >= Limits.FILES -> "Не больше 10 файлов в одном отчёте"
            already.sumOf { it.size } + size > Limits.TOTAL_BYTES -> "Вместе файлы больше 150 МБ"
            else -> null
        }
    }

    // MARK: - The form

    /** Reports receiver base from the configured public server address. */
    fun receiverFor(publicServer: String): String = publicServer.trimEnd(*charArrayOf()) + "/reports"

    data class Device(
        val appVersion: String,
        val platform: String,
        val osVersion: String,
        val model: String,
        val serverUrl: String,
    )

    fun form(what: String, expected: String, device: Device, withDiagnostics: Boolean): JsonObject {
        val summary = what.trim()
        val title = summary.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty().take(80)
            .ifBlank { "Проблема в ZenmeRex" }
        val fields = linkedMapOf<String, Any?>(
            "title" to title,
            "summary" to summary,
            "environment" to jsonOf(
                "appVersion" to device.appVersion,
                "platform" to device.platform,
                "deploymentType" to "self-hosted",
                "osVersion" to device.osVersion,
                "deviceModel" to device.model,
                "serverUrl" to device.serverUrl,
            ),
            "consent" to jsonOf(
                "includeDiagnostics" to withDiagnostics,
                "acceptedPrivacyNotice" to true,
            ),
        )
        if (expected.isNotBlank()) fields["expectedBehavior"] = expected.trim()
        return JsonObject(fields.mapValues { it.value.toJsonElement() })
    }

    // MARK: - Artifacts

    data class Artifact(
        val filename: String,
        val sourceKind: String,
        val content: String,
        val contentType: String = "text/plain",
    )

    /** A text artifact as an attachment of kind [Kind.Text]. */
    fun Artifact.part(): Part {
        val bytes = content.encodeToByteArray()
        return Part(filename, sourceKind, contentType, bytes.size.toLong(), Kind.Text) { ByteArrayInputStream(bytes) }
    }

    /** App log: the given lines under the attachment name, each cut down by [withoutContent]. */
    fun appLog(device: Device, connection: String, lines: List<String>, desktop: Boolean): Artifact {
        val text = buildString {
            append("ZenmeRex ${device.appVersion}${device.platform}${device.osVersion}${device.model}").append('\n')
            append("Сервер: ${device.serverUrl} · связь: $connection").append("\n\n")
            for (line in lines) append(withoutContent(line)).append('\n')
        }
        // Scrub the log the same way the diagnostics are scrubbed.
        return Artifact(
            filename = "zenmerex-app.log",
            sourceKind = if (desktop) "ui-desktop" else "ui-mobile",
            content = redact(text),
        )
    }

    /**
     * The two request summaries of a log line (a JSON input body and the command request text)
     * plus a blanket cut for an oversized value and an overlong line.
     */
    fun withoutContent(line: String): String {
        var s = line.replace(JSON_INPUT, "JSON input: [скрыто]")
        s = s.replace(COMMAND) { "${it.groupValues[1]}[скрыто]" }
        s = s.replace(BLOB, "[данные скрыты]")
        return if (s.length > 600) s.take(600) + "" else s
    }

    private val JSON_INPUT = Regex("""JSON input: .*""")
    private val COMMAND = Regex("""(command request: ).*""")
    private val BLOB = Regex("")

    /**
     * A machine's daemon snapshot: the diagnostics and, when it is not blank, the daemon log tail,
     * both redacted.
     */
    fun machineFiles(host: String, diagnostics: JsonElement?, daemonLogTail: String?): List<Artifact> {
        val files = mutableListOf<Artifact>()
        diagnostics?.let {
            files += Artifact(
                filename = "machine-${safeHost(host)}-diagnostics.json",
                sourceKind = "daemon",
                content = redact(HJson.encodeToString(JsonElement.serializer(), it)),
                contentType = "application/json",
            )
        }
        daemonLogTail?.takeIf { it.isNotBlank() }?.let {
            // Every line of the tail is a daemon log line: apply the same cuts.
            files += Artifact(
                filename = "machine-${safeHost(host)}-daemon.log",
                sourceKind = "daemon",
                content = redact(it.lineSequence().joinToString("\n") { line -> withoutContent(line) }),
            )
        }
        return files
    }

    private fun safeHost(host: String): String =
        host.replace(Regex(""), "_").take(40).ifBlank { "machine" }

    /** The daemon's own log path, from the diagnostics it sent (then from the log list). */
    fun daemonLogPath(diagnostics: JsonElement?): String? {
        val state = diagnostics.get("daemonState").get("daemonLogPath").str
        if (!state.isNullOrBlank()) return state
        return diagnostics.get("daemonLogs").arr?.firstNotNullOfOrNull { entry ->
            entry.get("path").str?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * Scrubbing pass over a text that is about to become a report artifact: closed keys, logins
     * in URLs, secrets in key = value and `.env` notation, authorization schemes and known secret
     * shapes are replaced. The label of a redacted value is kept, the value is not.
     */
    fun redact(text: String): String {
        var s = text
        s = s.replace(PRIVATE_KEY, "[скрыто: закрытый ключ]")
        s = s.replace(URL_LOGIN) { "${it.groupValues[1]}[скрыто]@" }
        s = s.replace(ENV_SECRET) { "${it.groupValues[1]}[скрыто]" }
        // A scheme token (`Bearer …`, `Basic …`) is a credential whatever key precedes it.
        s = s.replace(AUTH_SCHEME) { "${it.groupValues[1]} [скрыто]" }
        s = s.replace(KEYED) { "${it.groupValues[1]}[скрыто]" }
        s = s.replace(SHAPES, "[скрыто]")
        return s
    }

    private val PRIVATE_KEY = Regex("")
    private val URL_LOGIN = Regex("", RegexOption.IGNORE_CASE)
    private val AUTH_SCHEME = Regex(
        """(?<![A-Za-z0-9_])(bearer|basic)\s+[A-Za-z0-9._~+/=-]{8,}""", RegexOption.IGNORE_CASE)
    // KEY = value in env notation: names containing _KEY, _TOKEN, _SECRET, PASSWORD or PASSWD.
    private val ENV_SECRET = Regex(
        """(?<![A-Za-z0-9_])([A-Za-z0-9_]*(?:_KEY|_TOKEN|PASSWORD|PASSWD|_SECRET)[A-Za-z0-9_]*["']?\s*[:=]\s*)("[^"\n]*"|'[^'\n]*'|[^\s,;}\n]+)""",
        RegexOption.IGNORE_CASE)
    private val KEYED = Regex(
        """((?:api[_-]?key|access[_-]?key|secret|token|password|passwd|authorization|cookie|private[_-]?key|machine[_-]?key)[A-Za-z0-9_-]{0,24}["']?\s*[:=]\s*)("[^"\n]*"|'[^'\n]*'|[^\s,;}\n]+)""",
        RegexOption.IGNORE_CASE)
    private val SHAPES = Regex("")

    // MARK: - Sending

    /** Filename extensions accepted as they are, per attachment kind. */
    private val EXTS = mapOf(
        Kind.Image to setOf("jpg", "jpeg", "png", ""),
        Kind.Video to setOf("", "", "", ""),
        Kind.Text to setOf("txt", "log", "json"),
    )

    /**
     * One prepared attachment: the metadata sent with the session and a way to read its bytes
     * from the start.
     */
    class Part(
        val filename: String,
        val sourceKind: String,
        val contentType: String,
        val size: Long,
        val kind: Kind,
        val open: () -> InputStream,
    )

    /** Decides whether an upload failure is final. */
    fun interface Final {
        fun isFinal(e: Throwable): Boolean
    }

    /** Transport of the report exchange: the two metadata requests and the piece endpoint. */
    interface Transport {
        suspend fun postJson(url: String, body: JsonObject): JsonElement

        @Throws(HttpException::class)
        suspend fun putPiece(url: String, bytes: ByteArray, offset: Long, contentType: String): Long?
    }

    data class Sent(val reportId: String, val number: Long, val url: String?, val label: String)

    /**
     * Send a report: one metadata request, the files to their upload slots piece by piece, then
     * the submit. Any failed step throws.
     */
    suspend fun send(
        receiver: String, form: JsonObject, parts: List<Part>, transport: Transport, clientId: String,
        progress: (Long, Long) -> Unit = { _, _ -> }, pieceBytes: Int = 524288,
        f: Final = Final { false },
        pause: suspend (Long) -> kotlin.Unit = { delay(it) },
    ): Sent {
        val session = transport.postJson(
            "$receiver/v1/reports/session",
            jsonOf(
                "clientReportId" to clientId,
                "form" to form,
                "artifacts" to parts.map { jsonOf(
                    "filename" to it.filename,
                    "contentType" to it.contentType,
                    "sizeBytes" to it.size,
                    "sourceKind" to it.sourceKind,
                ) },
            ),
        )
        val reportId = session.get("reportId").str ?: error("Сервер не принял отчёт")
        val targets: List<JsonElement> = session.get("uploadTargets").arr ?: emptyList()
        if (targets.size != parts.size) error("Сервер ждёт ${targets.size} файлов, а не ${parts.size}")

        val total = parts.sumOf { it.size }
        var done = 0L
        for ((target, part) in targets.zip(parts)) {
            val url = target.get("uploadUrl").str ?: error("Нет адреса для ${part.filename}")
            upload(url, part, transport, pieceBytes, f, pause) { sent -> progress(done + sent, total) }
            done += part.size
        }

        val submitted = transport.postJson(
            "$receiver/v1/reports/submit",
            jsonOf(
                "reportId" to reportId,
                "uploadedArtifacts" to targets,
                "issue" to jsonOf("owner" to "zenmerex", "repo" to "zenmerex"),
            ),
        )
        val number = submitted.get("issueNumber").long ?: error("Сервер не дал номер отчёта")
        return Sent(reportId, number = number, url = submitted.get("issueUrl").str,
            label = submitted.get("reportNumber").str ?: number.toString())
    }

    private suspend fun upload(
        url: String, p: Part, transport: Transport, pieceBytes: Int, f: Final, pause: suspend (Long) -> kotlin.Unit, sent: (Long) -> kotlin.Unit,
    ) {
        Transfers.upload(
            size = p.size,
            open = p.open,
            sink = object : Transfers.PieceSink {
                @Throws(HttpException::class)
                override suspend fun put(offset: Long, bytes: ByteArray): Long? =
                    transport.putPiece(url, bytes, offset, p.contentType)
            },
            pieceBytes = pieceBytes,
            final = Transfers.Final { f.isFinal(it) }, pause = pause, sent = sent,
        )
    }
}
