package com.zenmerex.app.core.update

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.hJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Журнал изменений в приложении. Данные канала проверяются офлайн-ключом
 * ed25519: непроходящая подпись → история не подгружается.
 *
 * Канал содержит `changelog.json` — JSON вида
 * `{"schema":1,"versions":[{"version":"…","date":"ДД.ММ.ГГГГ","notes":"…"}]}`.
 * Здесь — проверенный фетч и фильтрация поиском.
 */
object Changelog {

    data class Version(val version: String, val date: String, val notes: String)

    /** Размер страницы: сколько версий добавляет [more]. */
    const val PAGE = 10

    /**
     * Разбирает [text] (`CHANGELOG.md`) в секции версий.
     *
     * Берёт заголовки ровно вида `## <версия> — <дата>` (тире U+2014) и тело до
     * следующего заголовка второго уровня. Версия — семвер
     * (`\d+(\.\d+)+(-хвост)?`), дата — `ДД.ММ.ГГГГ`. Заголовки других уровней и
     * категории внутри секции остаются в тексте как есть. `[Unreleased]` не
     * подходит под паттерн версии и отбрасывается вместе со своим телом.
     */
    fun parse(text: String): List<Version> {
        val out = ArrayList<Version>()
        var head: Pair<String, String>? = null
        val body = ArrayList<String>()

        fun flush() {
            val h = head ?: return
            val text = body.joinToString("\n").trim()
            // A heading with an empty body produces no entry.
            if (text.isNotEmpty()) out += Version(h.first, h.second, text)
            body.clear()
        }

        for (line in text.lineSequence()) {
            val m = HEADING.matchEntire(line)
            when {
                // Flush first, so the collected body goes to the previous heading, not the new
                // one.
                m != null -> { flush(); head = m.groupValues[1] to m.groupValues[2] }
                // другой заголовок второго уровня закрывает секцию; его тело пропускается
                line.startsWith("## ") -> { flush(); head = null }
                // Lines before the first matching heading are ignored.
                head != null -> body += line
            }
        }
        flush()
        return out
    }

    /**
     * Разворачивает «жёсткие» переводы строк в тексте одной секции [Version.notes].
     *
     * Правило: одиночный `\n`, за которым идёт непустой отступ из [ \t]+, НЕ
     * следует маркер списка (`- ` `* ` `+ ` или `1. ` `1) `) и дальше стоит
     * непробельный символ, вместе с отступом сворачивается в один пробел.
     * Пункты списков и строки без отступа не трогаются.
     */
    fun unwrap(notes: String): String = WRAPPED.replace(notes, " ")

    /**
     * Окно показа: сколько версий из [total] показывать, если сейчас показано [shown],
     * после нажатия «Ещё» — ещё страница [PAGE], но не больше того, что есть
     * (последняя страница — остаток).
     */
    fun more(shown: Int, total: Int): Int = kotlin.math.min(total, shown + PAGE)

    /** Есть ли версия [candidate] новее [installed]. */
    fun isNewer(candidate: String, installed: String): Boolean = UpdateChannel.newer(candidate, installed)

    /** Проверяет подпись ed25519 и разбирает JSON канала. */
    fun parseChannel(
        bytes: ByteArray,
        signature: String,
        publicKey: String = "DqqoEARPLTKBWGsj5aWjM/r3hrZB+B98dVz+TzkFCtY=",
    ): List<Version> {
        val sig = runCatching { B64.dec(signature.trim()) }.getOrNull()
        // A signature that fails to decode becomes null and fails this check like a mismatch, so
        // no bytes are parsed before verification passes.
        check(sig != null && Crypto.ed25519Verify(B64.dec(publicKey), bytes, sig)) {
            "Подпись истории изменений не сходится"
        }
        // Malformed JSON throws here, and a root that is not an object throws on the cast.
        val root = hJson.parseToJsonElement(bytes.decodeToString()) as JsonObject
        val schema = (root["schema"] as? JsonPrimitive)?.longOrNull
        // Only schema 1 is accepted. A missing or non-numeric schema is rejected too.
        check(schema == 1L) { "Неизвестный формат истории изменений" }
        // A missing or non-array "versions" yields an empty history, not an error.
        val arr = root["versions"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val version = o.str("version") ?: return@mapNotNull null
            Version(
                version = version,
                date = o.str("date") ?: "",
                notes = o.str("notes")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null,
            )
        }
    }

    /**
     * The whole line must match. Trailing whitespace after the date is allowed, and anything else
     * fails the match.
     */
    private val HEADING = Regex("^## (\\d+(?:\\.\\d+)+(?:-[0-9A-Za-z.]+)?) — (\\d{2}\\.\\d{2}\\.\\d{4})\\s*$")

    /**
     * Hard-wrap `\n` подряд идущих non-list строк (см. [unwrap]). Матчим один `\n`,
     * заглядывая в начало СЛЕДУЮЩЕЙ строки. Буллет — `- ` / `* ` / `+ ` или
     * нумерованный `1. ` / `1) `; всё остальное с непустым отступом — сплошная
     * проза → склеиваем в пробел.
     */
    private val WRAPPED = Regex("\\n[ \\t]+(?![-*+] |\\d+[.)] )(?=\\S)")

    suspend fun fetch(
        base: String = "https://updates.example/updates",
    ): List<Version> = withContext(Dispatchers.IO) {
        val bytes = UpdateChannel.get("$base/changelog.json")
        // The signature is read as text and trimmed before decoding, so a trailing newline in the
        // file is tolerated.
        val sig = UpdateChannel.get("$base/changelog.json.sig").decodeToString()
        parseChannel(bytes, sig)
    }

    /**
     * Поиск по журналу: подстрока без учёта регистра в строке «версия дата заметки».
     * Пустой запрос → весь журнал.
     */
    fun search(all: List<Version>, query: String): List<Version> {
        // Kotlin's lowercase() is locale-independent, so matching does not depend on the device
        // locale.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return all
        return all.filter {
            "${it.version} ${it.date} ${it.notes}".lowercase().contains(q)
        }
    }

    private fun JsonObject.str(k: String): String? =
        (this[k] as? JsonPrimitive)?.contentOrNull
}
