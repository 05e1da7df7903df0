package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/** Asks the machine to put the memory graph to sleep right away. Every failure comes back as
 *  [NightLog.SleepNow.Failed]; a machine whose ZenmeRex lacks the call gets a hint to update it. */
suspend fun HappierClient.sleepAssistantNow(machineId: String, sessionId: String): NightLog.SleepNow =
    runCatching {
        // The call waits up to 30,000 ms; anything thrown inside runCatching comes back as Failed
        // instead of propagating.
        NightLog.sleepNowOf(
            machineRpc(machineId, "zenmerex.memory.sleep", jsonOf("sessionId" to sessionId), 30_000L)
        )
    }.getOrElse { e ->
        if (MachineRetry.lacks(e)) {
            NightLog.SleepNow.Failed("на компьютере старая версия ZenmeRex: усыпить по кнопке можно после её обновления")
        } else {
            NightLog.SleepNow.Failed(ErrorText.of(e, "компьютер не ответил"))
        }
    }

/**
 * Журнал ночной памяти ассистента — чтение metadata.zenmerexNightV1 и разбор ответа
 * на zenmerex.memory.sleep (кнопка «усыпить сейчас»).
 *
 * Из фактов записи показываем только числа («новых записей — 3»), сами факты на экран не выводим.
 */
object NightLog {

    const val KEY = "homeagentNightV1"

    /** Текст для случая, когда компьютер не знает про сон по кнопке. */
    const val NO_SLEEP_NOW = "на компьютере старая версия ZenmeRex: усыпить по кнопке можно после её обновления"

    /** RPC, которым компьютер просят начать сон сейчас. */
    const val SLEEP_RPC = "zenmerex.memory.sleep"

    data class Entry(
        val id: String,
        val at: Long,
        val kind: String,        // "sleep" | "check" — любой другой показываем как есть, не прячем
        val outcome: String,     // done, missed и др.
        val added: Long?,
        val changed: Long?,
        val stale: Long?,
        val ms: Long?,
        val costUsd: Double?,
        val questions: Long?,
        val wrongGender: Long?,
        val ownGender: Long?,
        val neutral: Long?,
        val modelName: Long?,
        val note: String?,
        val memory: String? = null, // движок памяти, под которым шла запись (id из AssistantMemoryEngine.Engine)
        val why: String? = null,    // почему сон не состоялся
        val retryAt: Long? = null,  // когда назначен повтор этой ночи (retry.nextAt)
        val resolvedRetryId: String? = null, // если эта запись — успешный повтор, здесь id retry-записи,
                                             // которую она закрывает
    )

    private fun asDouble(e: JsonElement?): Double? {
        val s = e as? JsonPrimitive ?: return null
        /**
         * A number sent as a JSON string is rejected. For example, "0.04" in quotes gives null,
         * while 0.04 gives 0.04.
         */
        if (s.isString) return null
        return s.doubleOrNull
    }

    fun log(s: SessionInfo): List<Entry> {
        // A missing metadata key, a missing "log" or a non-array value all give an empty list.
        val raw = s.metadata[KEY]["log"].getArr() ?: return emptyList()
        // An entry without an id is skipped. A missing at becomes 0, so that entry sorts last.
        return raw.mapNotNull { e ->
            Entry(
                id = e["id"].getStr() ?: return@mapNotNull null,
                // at — unix-мс
                at = e["at"].getLong() ?: 0L,
                kind = e["kind"].getStr().orEmpty(),
                outcome = e["outcome"].getStr().orEmpty(),
                added = e["facts"]["added"].getLong(),
                changed = e["facts"]["changed"].getLong(),
                stale = e["facts"]["stale"].getLong(),
                ms = e["ms"].getLong(),
                costUsd = asDouble(e["costUsd"]),
                questions = e["check"]["questions"].getLong(),
                wrongGender = e["check"]["wrongGender"].getLong(),
                ownGender = e["check"]["ownGender"].getLong(),
                neutral = e["check"]["neutral"].getLong(),
                modelName = e["check"]["modelName"].getLong(),
                note = e["note"].getStr(),
                memory = e["memory"].getStr(),
                why = e["why"].getStr()?.takeIf { it.isNotBlank() },
                retryAt = e["retry"]["nextAt"].getLong(),
                resolvedRetryId = e["resolvedRetryId"].getStr(),
            )
        }.sortedByDescending { it.at }
    }

    /**
     * Журнал ассистента вместе с записями о повторах из других его чатов
     * на той же машине и по тому же пути.
     */
    fun forAssistant(s: SessionInfo, sessions: Collection<SessionInfo>): List<Entry> {
        // With no path there is nothing to match other chats against, so only this chat's own log
        // is used.
        val path = s.path ?: return log(s)
        // Every entry from this chat is kept. Other chats contribute only retry entries (with
        // retryAt) and the entries that close them (with resolvedRetryId).
        return (log(s) + sessions
            .filter { it.id != s.id && it.archivedAt == null && it.machineId == s.machineId && Assistants.isAssistant(it) }
            .filter { it.path?.let { p -> RemotePath.norm(p) } == RemotePath.norm(path) }
            // Из чужих журналов берём только записи о повторах.
            .flatMap { log(it).asSequence() }
            .filter { it.retryAt != null || it.resolvedRetryId != null }
        )
            .sortedByDescending { it.at }
            .distinctBy { it.id }
            // Повтор, который уже закрыт успешной записью, не показываем.
            .let { all ->
                val closed = all.mapNotNull { it.resolvedRetryId }.toSet()
                // Drop a retry entry once any entry names its id in resolvedRetryId. Other entries
                // with that id stay, and so does the entry that closes it.
                all.filterNot { it.retryAt != null && it.id in closed }
            }
    }

    /** Текущий сон: ждущий повтор, если он есть, иначе самая свежая запись сна. */
    fun currentSleep(s: SessionInfo, sessions: Collection<SessionInfo>): Entry? {
        // The list comes sorted newest first, so the first match below is the newest one.
        val all = forAssistant(s, sessions)
        val sleeps = all.filter { it.kind == "sleep" }
        // A pending retry wins over a newer finished sleep. With no sleep entries at all the
        // result is null.
        return sleeps.firstOrNull { it.retryAt != null } ?: sleeps.firstOrNull()
    }

    /** С чем пришла ночь — одной строкой. */
    fun what(e: Entry): String = when {
        // The order of branches matters. A pending retry hides the outcome, and a stated reason
        // (why) wins over "missed".
        e.retryAt != null -> "повтор ждёт"
        e.kind == "sleep" && e.why != null -> "сон не состоялся: ${e.why}"
        e.kind == "sleep" && e.outcome == "missed" -> "сон не состоялся: вы были в чате"
        // Both Memory 2.0 branches must come before the generic sleep branches, or they would
        // never match.
        e.kind == "sleep" && e.memory == AssistantMemoryEngine.Engine.V2.id && e.outcome == "done" -> "«Память 2.0» разобрана"
        e.kind == "sleep" && e.memory == AssistantMemoryEngine.Engine.V2.id -> "«Память 2.0» не разобрана, осталась как была"
        e.kind == "sleep" && e.outcome == "done" -> "память разобрана"
        e.kind == "sleep" -> "память не разобрана, осталась как была"
        // A count that is missing counts the same as zero, so a check with no numbers reads as all
        // clear.
        e.kind == "check" && e.wrongGender.let { it == null || it == 0L } && e.modelName.let { it == null || it == 0L } -> "проверка: всё в порядке"
        e.kind == "check" -> listOfNotNull(
            e.wrongGender?.takeIf { it > 0L }?.let { "чужой род в $it из ${e.questions ?: "?"}" },
            e.modelName?.takeIf { it > 0L }?.let { "имя модели в $it" },
        ).joinToString(", ", prefix = "проверка: ")
        else -> e.kind
    }

    /** «ДД.ММ — …»: коротко, без времени. */
    fun brief(e: Entry, zone: ZoneId = ZoneId.systemDefault()): String {
        val what = when {
            e.retryAt != null -> "ждёт повтора"
            e.kind == "sleep" && (e.why != null || e.outcome == "missed") -> "не было"
            e.kind == "sleep" && e.outcome == "done" -> "ок"
            e.kind == "sleep" -> "не разобрана"
            else -> what(e)
        }
        // Dates use the device zone by default, so one entry can fall on different days in
        // different zones.
        val d = DateTimeFormatter.ofPattern("dd.MM").withZone(zone).format(Instant.ofEpochMilli(e.at))
        return "$d — $what"
    }

    /** Заголовок записи: «ДД.ММ ЧЧ:ММ · с чем пришла». */
    fun title(e: Entry, zone: ZoneId = ZoneId.systemDefault()): String {
        val t = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(zone).format(Instant.ofEpochMilli(e.at))
        return "$t · ${what(e)}"
    }

    /** «$0,04» — доллары с запятой. */
    private fun money(usd: Double): String =
        "\$" + String.format(Locale.ROOT, "%.2f", usd).replace('.', ',')

    /** Подпись под заголовком: числа и заметка записи. */
    fun details(e: Entry): String? = (when {
        // Fact counts appear only when added is present. Missing changed or stale counts then show
        // as 0.
        e.kind == "sleep" -> listOfNotNull(
            e.added?.let {
                "новых записей — $it, исправлено — ${e.changed ?: 0}, устарело — ${e.stale ?: 0}"
            },
            e.ms?.let { "${(it + 500) / 1000} с" },
            e.costUsd?.let { money(it) },
            e.note.takeIf { it != null && it != e.why },
        )
        e.kind == "check" -> listOfNotNull(
            e.questions?.let { "$it ответов: свой род — ${e.ownGender ?: 0}, без рода — ${e.neutral ?: 0}" },
            e.note,
        )
        else -> listOfNotNull(e.note)
    }.joinToString(" · ")).takeIf { it.isNotBlank() }

    sealed class SleepNow {
        /** Компьютер принял команду и начал сон. */
        data object Started : SleepNow()
        /** Сон уже идёт. */
        data object Running : SleepNow()
        /** Сон уже был. */
        data object AlreadySlept : SleepNow()
        /** Не вышло; text — причина для показа. */
        data class Failed(val text: String) : SleepNow()
    }

    /** «Уснуть сейчас» для сессии [a] на [machineId]; исход — строкой для показа. */
    suspend fun sleepNow(client: HappierClient, machineId: String, a: Assistants.Assistant): String =
        when (val r = client.sleepAssistantNow(machineId, a.session.id)) {
            SleepNow.Started -> "Сон идёт: память разбирается, чат работает как обычно"
            SleepNow.Running -> "Сон уже идёт"
            SleepNow.AlreadySlept -> "Этой ночью сон уже был — следующий будет ночью"
            is SleepNow.Failed -> "Не получилось: ${r.text}"
        }

    /** Разбираем ответ zenmerex.memory.sleep. */
    fun sleepNowOf(json: JsonElement): SleepNow {
        // Only ok == true counts as success. A missing or unknown state is treated as a fresh
        // start.
        if (json["ok"].getBool() == true) {
            return when (json["state"].getStr()) {
                "running" -> SleepNow.Running
                "already_slept" -> SleepNow.AlreadySlept
                else -> SleepNow.Started
            }
        }
        // A reply with no error code is read as a computer that does not know this RPC. Any
        // unlisted code is shown as received.
        val text = when (json["error"].getStr()) {
            null -> NO_SLEEP_NOW
            "unsupported" -> NO_SLEEP_NOW
            "not_an_assistant" -> "это не чат ассистента"
            "not_found" -> "компьютер не нашёл этот чат"
            "not_here" -> "ассистент работает на другом компьютере"
            "not_v2" -> "так умеет только «Память 2.0» — эта память разберётся ночью"
            "unavailable" -> "компьютер не смог прочитать чат — попробуйте ещё раз"
            else -> json["error"].getStr()!!
        }
        return SleepNow.Failed(text)
    }
}
