package com.zenmerex.app.core.assistants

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
import com.zenmerex.app.core.text.ruThousands
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonElement

/**
 * RPC `zenmerex.context.refresh` на машине сессии. Любая ошибка превращается
 * в [ContextRefresh.Answer.Failed].
 */
suspend fun HappierClient.refreshAssistantContext(
    machineId: String,
    sessionId: String,
): ContextRefresh.Answer =
    try {
        // The same 30-second timeout is used by all three context calls.
        val result = machineRpc(
            machineId,
            "zenmerex.context.refresh",
            jsonOf("sessionId" to sessionId),
            timeoutMs = 30_000,
        )
        // Parsing runs inside the try, so a malformed reply also ends up as Failed.
        ContextRefresh.answerOf(result)
    } catch (e: Throwable) {
        ContextRefresh.Answer.Failed(ErrorText.of(e, "машина не ответила"))
    }

/** RPC `zenmerex.context.reset` на машине сессии. */
suspend fun HappierClient.resetAssistantContext(
    machineId: String,
    sessionId: String,
): ContextRefresh.Answer =
    try {
        val result = machineRpc(
            machineId,
            "zenmerex.context.reset",
            jsonOf("sessionId" to sessionId),
            timeoutMs = 30_000,
        )
        // Reset has its own reply and error parsers, unlike refresh.
        ContextRefresh.resetAnswerOf(result)
    } catch (e: Throwable) {
        ContextRefresh.resetErrorOf(e)
    }

/**
 * RPC `zenmerex.context.switch` — переключает движок ассистента на [choice].
 * Возвращает ответ и, вторым элементом, сведения о том, что аккаунт не применён
 * (null при ошибке).
 */
suspend fun HappierClient.switchAssistantEngine(
    machineId: String,
    sessionId: String,
    choice: AssistantEngine.Choice,
): Pair<ContextRefresh.Answer, String?> =
    try {
        val result = machineRpc(
            machineId,
            "zenmerex.context.switch",
            jsonOf(
                "sessionId" to sessionId,
                "target" to AssistantEngine.target(choice),
            ),
            timeoutMs = 30_000,
        )
        // Both values come from the same reply. accountNotTaken is told whether the choice named
        // an account.
        ContextRefresh.switchAnswerOf(result) to
            ContextRefresh.accountNotTaken(result, choice.account != null)
    } catch (e: Throwable) {
        // On any failure, no account information is returned.
        ContextRefresh.switchErrorOf(e) to null
    }

/*
 * Reads the assistant's context-refresh journal and token limit from session metadata, and turns
 * the machine's replies into user-facing Russian text. log parses the journal into Entry records,
 * newest first; title, details and measureSince build on that list. To report on an owner's
 * request, call asked on the log before sending it, then pass that snapshot with a fresh log to
 * askedEntry or askedText. answerOf is the base decoder for machine replies; the switch and reset
 * variants check their own known errors first and fall back to it.
 */


/** Обновление контекста разговора ассистента: журнал из metadata сессии, лимит и тексты ответов машины. */
object ContextRefresh {

    /**
     * Name of the RPC for an ordinary context refresh, alongside RESET_RPC and SWITCH_RPC.
     */
    const val RPC = "zenmerex.context.refresh"

    /** RPC просьбы начать с чистого листа сразу. */
    const val RESET_RPC = "zenmerex.context.reset"

    /** RPC смены модели сессии. */
    const val SWITCH_RPC = "zenmerex.context.switch"

    /** Ключ журнала обновлений в metadata сессии. */
    const val KEY = "homeagentContextV1"

    /**
     * Shared "busy" refusal text; switchAnswerOf returns it, while resetAnswerOf and answerOf
     * repeat the same wording as literals.
     */
    const val BUSY = "ассистент сейчас обновляет разговор, попробуйте через пару минут"

    /** Журнал zenmerexContextV1.log из metadata сессии, новые записи первыми. */
    fun log(s: SessionInfo): List<Entry> {
        // If the journal array cannot be read from metadata, there is nothing to show and the
        // result is an empty list.
        val entries = getArr(get(get(s.metadata, "homeagentContextV1"), "log")) ?: return emptyList()
        // Entries without a string id are dropped. After sorting by at descending, entries with no
        // timestamp (at = 0) sink to the end, and the stable sort keeps array order for equal
        // times.
        return entries.mapNotNull { e ->
            val id = getStr(get(e, "id")) ?: return@mapNotNull null
            // Missing fields fall back: at to 0, reason and outcome to empty strings, the rest to
            // null. In left, items are trimmed and non-string or blank items are dropped.
            // fromSession falls back to fromClaudeSessionId when fromSessionId is absent.
            Entry(
                id = id,
                at = getLong(get(e, "at")) ?: 0L,
                reason = getStr(get(e, "reason")) ?: "",
                outcome = getStr(get(e, "outcome")) ?: "",
                tokensBefore = getLong(get(e, "tokensBefore")),
                checkpointTokens = getLong(get(get(e, "checkpoint"), "tokens")),
                checkpointOk = getBool(get(get(e, "checkpoint"), "ok")),
                note = getStr(get(e, "note")),
                toAgent = getStr(get(get(e, "to"), "agentId")),
                toModel = getStr(get(get(e, "to"), "modelId")),
                memory = getStr(get(get(e, "memory"), "engine")),
                left = (getArr(get(e, "left")) ?: emptyList()).mapNotNull { getStr(it)?.trim()?.takeIf(String::isNotEmpty) },
                fromSession = getStr(get(e, "fromSessionId")) ?: getStr(get(e, "fromClaudeSessionId")),
                toSession = getStr(get(e, "toSessionId")),
            )
        }.sortedByDescending { it.at }
    }

    /**
     * A null field means its key was missing or unreadable in the journal record. A non-empty left
     * makes outcomeText report that not everything was deleted.
     */
    data class Entry(
        val id: String,
        val at: Long,
        val reason: String,
        val outcome: String,
        val tokensBefore: Long?,
        val checkpointTokens: Long?,
        val checkpointOk: Boolean?,
        val note: String?,
        val toAgent: String? = null,
        val toModel: String? = null,
        val memory: String? = null,
        val left: List<String> = emptyList(),
        val fromSession: String? = null,
        val toSession: String? = null,
    )

    /**
     * Unknown reason codes are returned unchanged, so new codes still display as raw text.
     */
    fun reasonText(reason: String): String = when (reason) {
        "threshold" -> "разговор стал длинным"
        "reset" -> "сразу, с прерыванием ответа"
        "owner" -> "вручную"
        "night" -> "ночью"
        "forget" -> "удаление сообщений"
        "memory" -> "смена режима памяти"
        "assistant" -> "по просьбе ассистента"
        "sandbox" -> "песочница"
        "native" -> "нейросеть сама"
        "switch" -> "смена модели"
        else -> reason
    }

    /**
     * For done and restarted, a non-empty left selects the "not everything deleted" variant.
     * Failed gets a reason only when failedWhy recognises the note. Any other outcome is shown as
     * its raw code.
     */
    fun outcomeText(e: Entry): String = when (e.outcome) {
        "done" -> if (e.left.isEmpty()) "обновлён" else "обновлён, удалено не всё"
        "restarted" -> if (e.left.isEmpty())
            "перезапущен, новый разговор начнётся со следующим сообщением"
        else
            "перезапущен, удалено не всё; новый разговор начнётся со следующим сообщением"
        "compacted" -> "разговор сжат"
        "postponed" -> "отложен: ${postponedWhy(e.note)}"
        "failed" -> failedWhy(e.note)?.let { "не получилось: $it, разговор идёт по-старому" }
            ?: "не получилось, разговор идёт по-старому"
        "accepted" -> "принят, начнётся, когда ассистент освободится"
        else -> e.outcome
    }

    /**
     * The null check comes first so the later string checks run on a non-null note. A missing note
     * counts as a busy chat, and any unrecognised note is shown verbatim.
     */
    private fun postponedWhy(note: String?): String = when {
        note == null || note == "busy" || note == "busy after checkpoint" -> "чат был занят"
        note.startsWith("checkpoint:") -> "запись состояния не удалась"
        // Exact match only; a note that merely contains this text falls through and is shown
        // verbatim.
        note == PM2_NIGHT_NOTE ->
            "память 2.0 занята сном"
        else -> note
    }

    /**
     * Only notes starting with "checkpoint:" produce text, with known substrings checked in order.
     * Example: "checkpoint: not enough free disk space" gives the low-disk message, and any other
     * checkpoint note gives the generic checkpoint text. Null means callers use their own generic
     * wording.
     */
    private fun failedWhy(note: String?): String? = when {
        note?.startsWith("checkpoint:") == true -> when {
            "not enough free disk space" in note -> "на компьютере мало места для копии разговора"
            "was branched from" in note -> "на компьютере не нашлось начало разговора"
            else -> "запись состояния не удалась"
        }
        else -> null
    }

    // Какие записи журнала уже были до просьбы владельца и какую его принятую просьбу застали.

    data class Asked(val known: Set<String>, val joined: String?)

    /**
     * Snapshot taken before the owner's request is sent. known holds every id already present;
     * joined is the first owner entry still accepted, which is the newest one when the list comes
     * from log.
     */
    fun asked(log: List<Entry>): Asked = Asked(
        known = log.mapTo(HashSet()) { it.id },
        joined = log.firstOrNull { it.reason == "owner" && it.outcome == "accepted" }?.id,
    )

    /**
     * Picks the first owner entry that is either new (absent from known) or the joined one, whose
     * outcome may have changed since. Example: known {a, b}, joined b — a is skipped, while b or a
     * new id c qualify.
     */
    fun askedEntry(asked: Asked, log: List<Entry>): Entry? = log.firstOrNull {
        it.reason == "owner" && !(it.id in asked.known && it.id != asked.joined)
    }

    /**
     * No matching entry reads the same as accepted. The else branch covers failed and every other
     * outcome, including compacted, and adds the failedWhy reason only when one is recognised.
     */
    fun askedText(asked: Asked, log: List<Entry>): String = when (val e = askedEntry(asked, log)) {
        null -> "Ассистент начнёт с чистого листа, как только освободится."
        else -> when (e.outcome) {
            "done" -> "Готово: ассистент начал новый разговор."
            "restarted" -> "Готово: новый разговор начнётся со следующим сообщением."
            "postponed" -> "Не начал: ${postponedWhy(e.note)}. Разговор идёт по-старому, можно попробовать ещё раз."
            "accepted" -> "Ассистент начнёт с чистого листа, как только освободится."
            else -> {
                val why = failedWhy(e.note)
                "Не получилось${why?.let { ": $it" } ?: ""}. Разговор идёт по-старому."
            }
        }
    }

    /** Одна строка для списка: время, причина и итог. */
    fun title(e: Entry, zone: ZoneId = ZoneId.systemDefault()): String {
        // The pattern has no year. With at = 0 in UTC, the time part is "01.01 00:00".
        val at = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(zone).format(Instant.ofEpochMilli(e.at))
        return "$at · ${reasonText(e.reason)} · ${outcomeText(e)}"
    }

    /**
     * Parts appear in a fixed order and null parts are skipped. The note is shown only for failed
     * entries, and session ids are cut to 8 characters. When every part is null, the joined string
     * is empty and the result is null.
     */
    fun details(e: Entry): String? = listOfNotNull(
        e.note?.trim()?.takeIf { e.outcome == "failed" && it.isNotEmpty() }?.let { "причина: $it" },
        e.left.takeIf { it.isNotEmpty() }?.let { "осталось: ${it.joinToString("; ")}" },
        e.memory?.let { "память: ${AssistantMemoryEngine.engine(it).title}" },
        e.tokensBefore?.let { "было ${ruThousands(it)} токенов" },
        e.checkpointTokens?.let { "запись состояния — ${ruThousands(it)}" },
        e.fromSession?.let { from -> "разговор ${from.take(8)}${e.toSession?.let { " → ${it.take(8)}" } ?: ""}" },
    ).joinToString(", ").ifBlank { null }

    /** Время последнего перезапуска, обновления или сжатия разговора; 0, если такого не было. */
    fun measureSince(s: SessionInfo): Long =
        log(s).firstOrNull { it.outcome == "restarted" || it.outcome == "done" || it.outcome == "compacted" }
            ?.at ?: 0L

    /**
     * configured and effective are required, while nativeAt and window may be absent.
     */
    data class Limit(val configured: Long, val effective: Long, val nativeAt: Long?, val window: Long?)

    /** zenmerexContextLimitV1 из metadata сессии. */
    fun limit(s: SessionInfo): Limit? {
        /**
         * Returns null when the limit object or either required number cannot be read.
         */
        val l = get(s.metadata, "homeagentContextLimitV1") ?: return null
        val configured = getLong(get(l, "configured")) ?: return null
        val effective = getLong(get(l, "effective")) ?: return null
        return Limit(configured, effective, getLong(get(l, "nativeAt")), getLong(get(l, "window")))
    }

    /**
     * Queued comes only from a reply with ok true; everything else carries a text for the user.
     */
    sealed interface Answer {
        data object Queued : Answer
        data class Failed(val text: String) : Answer
    }

    /**
     * Предупреждение, если вместе с моделью просили сменить аккаунт, а компьютер не подтвердил
     * `accounts: true`: модель сменится, а аккаунт останется прежним.
     */
    fun accountNotTaken(json: JsonElement, askedAccount: Boolean): String? =
        if (askedAccount && getBool(get(json, "ok")) == true && getBool(get(json, "accounts")) != true)
            "на компьютере старая версия ZenmeRex: модель сменится, а аккаунт останется прежним — обновите ZenmeRex на компьютере"
        else null

    /** Ответ на смену модели: известные отказы обычными текстами, остальное — как в answerOf. */
    fun switchAnswerOf(json: JsonElement): Answer {
        // These errors are matched before ok is looked at, so each gives its own text even if ok
        // is also set.
        when (getStr(get(json, "error"))) {
            "invalid_request" ->
                return Answer.Failed("компьютер не понял запрос: такой модели или провайдера нет")
            "busy" ->
                return Answer.Failed(BUSY)
            "sandbox_trial" ->
                return Answer.Failed("этой нейросети в клетке на компьютере ассистента пока не на чем работать. Выберите для неё сервис моделей в «Модели» или другую нейросеть")
        }
        // Any other error, or none, goes to answerOf, which checks ok first.
        return answerOf(json)
    }

    /** Ответ на сброс: «занят» своим текстом, остальное — как в answerOf. */
    fun resetAnswerOf(json: JsonElement): Answer {
        // Only busy is handled here; a busy reply with ok true still fails here, unlike in
        // answerOf.
        if (getStr(get(json, "error")) == "busy")
            return Answer.Failed("ассистент сейчас обновляет разговор, попробуйте через пару минут")
        return answerOf(json)
    }

    /** Ошибка запроса сброса: старая версия на компьютере или текст самой ошибки. */
    fun resetErrorOf(error: Throwable): Answer.Failed =
        if (MachineRetry.lacks(error)) Answer.Failed(NO_RESET)
        else Answer.Failed(ErrorText.of(error, "машина не ответила"))

    /**
     * When MachineRetry.lacks is true for the error, the fixed NO_SWITCH text is used; otherwise
     * ErrorText.of builds the text, with "машина не ответила" as its fallback.
     */
    fun switchErrorOf(error: Throwable): Answer.Failed =
        if (MachineRetry.lacks(error)) Answer.Failed(NO_SWITCH)
        else Answer.Failed(ErrorText.of(error, "машина не ответила"))

    /** Расшифровка ответа машины: `ok` — запрос в очереди, иначе текст отказа. */
    fun answerOf(json: JsonElement): Answer = when {
        // ok true wins even if an error key is also present.
        getBool(get(json, "ok")) == true -> Answer.Queued
        else -> Answer.Failed(when (getStr(get(json, "error"))) {
            "not_an_assistant" -> "это не чат ассистента"
            "not_claude" -> "на компьютере старая версия ZenmeRex: у ассистента на Codex обновление появится после её обновления"
            "busy" -> "ассистент сейчас обновляет разговор, попробуйте через пару минут"
            "unsupported" -> "на машине старая версия — обновите её"
            "not_found" -> "машина не нашла этот чат"
            // A reply with neither ok true nor an error string is read as coming from an old
            // machine version.
            null -> "на машине старая версия — обновите её"
            else -> getStr(get(json, "error")).orEmpty()
        })
    }

    /** Тексты для старой версии ZenmeRex на компьютере. */
    const val NO_RESET = "на компьютере старая версия ZenmeRex: она не умеет начинать сразу — обновите её или нажмите «С чистого листа»"
    /**
     * Used by switchErrorOf, as NO_RESET is used by resetErrorOf.
     */
    const val NO_SWITCH = "на компьютере старая версия ZenmeRex: она не умеет менять модель — обновите её"

    /** Заметка машины, когда память 2.0 занята ночным сном. */
    private const val PM2_NIGHT_NOTE = "память 2.0 занята ночным сном"
}
