package com.zenmerex.app.core.phone

import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Чистое ядро «телефонных действий»: агент просит телефон поставить будильник/таймер,
 * добавить событие в календарь, открыть приложение или настройки, позвонить — телефон
 * делает это и отчитывается в чат. Здесь только парсинг протокола, сборка/разбор отчёта,
 * тексты и решение «молча / спросить / показать / ничего».
 */
object PhoneActions {

    /** Тип события-просьбы в `content.data.type`. */
    const val EVENT = "zenmerex-phone-action"

    /** Служебная отметка результата внутри `meta` сообщения пользователя. */
    const val RESULT_META = "homeagentPhoneV1"

    /** Служебная отметка источника внутри `meta` обычного сообщения пользователя. */
    const val DEVICE_META = "homeagentDeviceV1"

    /** Запросу, у которого нет своего срока, даём десять минут. */
    const val DEFAULT_TTL_MS = 10 * 60 * 1000L

    /** Верхняя граница срока жизни запроса — час. */
    const val MAX_TTL_MS = 60 * 60 * 1000L

    const val NO_CALENDAR = "Календарь для событий не выбран"

    /**
     * Digits only, 3 to 20 of them, with an optional leading plus. Spaces, dashes and brackets are
     * rejected.
     */
    private val NUMBER = Regex("^\\+?\\d{3,20}$")

    /**
     * Any well-formed lowercase name passes, not just the keys of SETTINGS_PAGES. An unknown page
     * is shown by its raw name.
     */
    private val PAGE = Regex("^[a-z][a-z0-9_]{0,39}$")

    /** Известные страницы системных настроек и их названия для текста. */
    val SETTINGS_PAGES: Map<String, String> = mapOf(
        "wifi" to "Wi\u2011Fi",
        "bluetooth" to "Bluetooth",
        "mobile_data" to "мобильной сети",
        "battery" to "батареи",
        "sound" to "звука",
        "display" to "экрана",
        "do_not_disturb" to "«Не беспокоить»",
        "location" to "местоположения",
        "notifications" to "уведомлений",
        "apps" to "приложений",
        "date_time" to "даты и времени",
        "assistant" to "ассистента по умолчанию",
        "default_apps" to "приложений по умолчанию",
    )

    /** Whether phone actions run at all; nothing in the app switches them off. */
    fun enabled(): Boolean = true

    /** Молча — только то, что нельзя сделать плохо. Звонок — никогда без спроса. */
    fun safe(a: Action): Boolean = a !is Action.Call

    /** Что именно нужно сделать телефону. */
    sealed interface Action {
        /** [days] — ISO-дни 1..7 (пн..вс). Пустой список — одноразовый: ближайшее время, и всё. */
        data class Alarm(val hour: Int, val minute: Int, val days: List<Int>, val label: String?) : Action
        /**
         * seconds is 1..86400 when the timer comes from parse.
         */
        data class Timer(val seconds: Int, val label: String?) : Action
        /**
         * start and end are epoch milliseconds. For an all-day event, the date is read in UTC.
         */
        data class Calendar(val title: String, val start: Long, val end: Long?, val allDay: Boolean, val location: String?) : Action
        /** [app] — название приложения. */
        data class OpenApp(val app: String) : Action
        /** [page] — имя страницы настроек; известные — ключи [SETTINGS_PAGES]. */
        data class Settings(val page: String) : Action
        /** [number] — только цифры и необязательный `+` в начале. [name] — для вопроса. */
        data class Call(val number: String, val name: String?) : Action
    }

    /** Поручение ядра и до какого момента оно вообще действует. */
    data class Request(
        /** Id просьбы; по нему сопоставляется результат. */
        val id: String,
        val action: Action,
        val reason: String?,
        val seq: Long,
        val createdAt: Long,
        val deadline: Long,
    )

    /** Событие агента с типом [EVENT]. */
    fun isRequest(body: JsonElement?): Boolean =
        body.get("content").get("type").getStr() == "event" &&
            body.get("content").get("data").get("type").getStr() == EVENT

    /** Разобрать строку чата как просьбу ядра. Не наша протокольная строка — `null`. */
    fun parse(row: RawMessage): Request? {
        // Both the message role and data.by must be agent; anything else is not treated as a
        // request.
        if (!isRequest(row.body) || row.body.get("role").getStr() != "agent") return null
        val data = row.body.get("content").get("data")
        if (data.get("by").getStr() != "agent") return null
        // A blank or missing id rejects the request, because results are matched by it.
        val id = data.get("id").getStr()?.takeIf { it.isNotBlank() } ?: return null
        val p = data.get("params")
        val action = when (data.get("action").getStr()) {
            "alarm" -> {
                // An hour or minute out of range rejects the whole request instead of clamping it.
                val hour = p.get("hour").getLong()?.toInt()?.takeIf { it in 0..23 } ?: return null
                val minute = p.get("minute").getLong()?.toInt()?.takeIf { it in 0..59 } ?: return null
                // Bad or out-of-range days are dropped rather than rejecting the alarm. They are
                // made distinct and sorted, which the days text matches on. If none are left, the
                // alarm is one-shot.
                val days = p.get("days").getArr().orEmpty()
                    .mapNotNull { it.getLong()?.toInt()?.takeIf { d -> d in 1..7 } }
                    .distinct().sorted()
                Action.Alarm(hour, minute, days, p.get("label").getStr()?.takeIf { it.isNotBlank() })
            }
            "timer" -> {
                // The limit is 1..86400 seconds, so a timer runs at most one day.
                val s = p.get("seconds").getLong()?.toInt()?.takeIf { it in 1..86_400 } ?: return null
                Action.Timer(s, p.get("label").getStr()?.takeIf { it.isNotBlank() })
            }
            "calendar" -> {
                val title = p.get("title").getStr()?.takeIf { it.isNotBlank() } ?: return null
                // Start is required, in epoch milliseconds. End is optional and is not compared
                // with start.
                val start = p.get("start").getLong() ?: return null
                Action.Calendar(
                    title, start, p.get("end").getLong(),
                    p.get("allDay").getBool() == true, p.get("location").getStr()?.takeIf { it.isNotBlank() },
                )
            }
            "app" -> {
                val app = p.get("app").getStr()?.takeIf { it.isNotBlank() } ?: return null
                Action.OpenApp(app)
            }
            "settings" -> {
                val page = p.get("page").getStr()
                    ?.takeIf { PAGE.matches(it) } ?: return null
                Action.Settings(page)
            }
            "call" -> {
                val number = p.get("number").getStr()?.takeIf { NUMBER.matches(it) } ?: return null
                Action.Call(number, p.get("name").getStr()?.takeIf { it.isNotBlank() })
            }
            else -> return null
        }
        // A missing ttlMs gives ten minutes, and any value is clamped to one minute up to one
        // hour. For example, 5000 becomes 60000 and two hours becomes one hour. The deadline
        // counts from the row's createdAt, not from when the phone sees it.
        val ttl = (data.get("ttlMs").getLong() ?: DEFAULT_TTL_MS).coerceIn(60_000, MAX_TTL_MS)
        return Request(id, action, data.get("reason").getStr()?.takeIf { it.isNotBlank() }, row.seq, row.createdAt, row.createdAt + ttl)
    }

    // ---- развозка результата --------------------------------------------------------------

    /** Итог попытки. [Done] — исполнено, [Opened] — открыт экран, закончить должен человек. */
    enum class Status(val wire: String) {
        /** Исполнено. */
        Done("done"),
        /** Экран открыт, завершить должен человек. */
        Opened("opened"),
        Declined("declined"), Failed("failed"), Cancelled("cancelled");

        companion object {
            /**
             * An unknown or missing wire value gives null, and parseResult then drops the whole
             * result.
             */
            fun of(s: String?): Status? = entries.firstOrNull { it.wire == s }
        }
    }

    /** Итог, который телефон записал в чат. */
    data class Result(
        val id: String,
        val status: Status,
        /** Имя устройства для текста. */
        val device: String?,
        /** Id устройства. */
        val deviceId: String?,
        val detail: String?,
        val seq: Long,
        /** Подтверждено ли исполнение. */
        val confirmed: Boolean = true,
        /** Название для текста вместо имени из просьбы, если известно. */
        val label: String? = null,
    )

    /** Собрать метку результата для `meta` сообщения пользователя. */
    fun resultMeta(
        id: String,
        status: Status,
        action: Action,
        device: String?,
        deviceId: String?,
        detail: String?,
        label: String? = null,
        confirmed: Boolean = true,
    ): Map<String, JsonElement> = mapOf(
        RESULT_META to JsonObject(buildMap {
            /**
             * The version of the result format; parseResult does not check it.
             */
            put("v", JsonPrimitive(1))
            put("id", JsonPrimitive(id))
            put("status", JsonPrimitive(status.wire))
            put("action", JsonPrimitive(kind(action)))
            device?.let { put("device", JsonPrimitive(it)) }
            deviceId?.let { put("deviceId", JsonPrimitive(it)) }
            detail?.let { put("detail", JsonPrimitive(it)) }
            label?.let { put("label", JsonPrimitive(it)) }
            // false пишем только когда confirmed=false: строки без поля трактуются как
            // подтверждённые.
            if (!confirmed) put("confirmed", JsonPrimitive(false))
        }),
    )

    fun parseResult(meta: JsonElement?, seq: Long = 0L): Result? {
        val root = meta as? JsonObject ?: return null
        val obj = root[RESULT_META]?.getObj() ?: return null
        val id = obj["id"].getStr() ?: return null
        val status = Status.of(obj["status"].getStr()) ?: return null
        return Result(
            id, status,
            obj["device"].getStr(), obj["deviceId"].getStr(), obj["detail"].getStr(), seq,
            // отсутствие поля = подтверждено.
            confirmed = obj["confirmed"].getBool() != false,
            label = obj["label"].getStr(),
        )
    }

    /**
     * This checks only that the key is present, so it can be true while parseResult returns null
     * for a malformed entry.
     */
    fun isResult(meta: JsonElement?): Boolean = (meta as? JsonObject)?.get(RESULT_META) != null

    /** Последний по seq результат для каждого id среди сообщений пользователя. */
    fun results(rows: Collection<RawMessage>): Map<String, Result> =
        rows.sortedBy { it.seq }.mapNotNull { r ->
            if (r.body.get("role").getStr() != "user") return@mapNotNull null
            // The rows are sorted by seq, so toMap keeps the last result for each id, and later
            // rows overwrite earlier ones.
            val res = parseResult(r.body.get("meta"), r.seq) ?: return@mapNotNull null
            res.id to res
        }.toMap()

    /** Детерминированный локальный id строки результата: один на пару id и [Status]. */
    fun resultLocalId(id: String, status: Status): String = "zenmerex-phone-$id-${status.wire}"

    /** Отметка устройства из последнего до [beforeSeq] текстового сообщения пользователя,
     *  которое не является результатом. */
    fun sourceDevice(rows: Collection<RawMessage>, beforeSeq: Long): String? {
        // Result rows are excluded, so the phone's own report never counts as the source of the
        // next request.
        val last = rows.filter {
            it.seq < beforeSeq &&
                it.body.get("role").getStr() == "user" &&
                it.body.get("content").get("type").getStr() == "text" &&
                !isResult(it.body.get("meta"))
        }.maxByOrNull { it.seq } ?: return null
        return last.body.get("meta").get(DEVICE_META).getStr()
    }

    /** Что делать с просьбой. */
    enum class Plan {
        /** Исполнить молча и записать итог. */
        Auto,
        /** Показать просьбу и спросить человека. */
        Ask,
        /** Только показать карточку с причиной. */
        Show,
        /** Замолчать: просьба уже выполнена или истекла. */
        Gone,
    }

    /** Решение плюс причина, если телефон не делает сам. */
    data class Decision(val plan: Plan, val why: String? = null)

    /**
     * This is the same as decide but without the reason.
     */
    fun plan(
        r: Request,
        now: Long,
        assistant: Boolean,
        source: String?,
        me: String,
        done: Boolean,
        quiet: Boolean = true,
        backgroundOk: Boolean = true,
    ): Plan = decide(r, now, assistant, source, me, done, quiet, backgroundOk).plan

    /**
     * Уже выполненное или [now] ≥ [Request.deadline] → [Plan.Gone]. Просьба с другого
     * устройства только показывается; остальное исполняется молча лишь при всех разрешениях.
     */
    fun decide(
        r: Request,
        now: Long,
        assistant: Boolean,
        source: String?,
        me: String,
        done: Boolean,
        quiet: Boolean = true,
        backgroundOk: Boolean = true,
    ): Decision = when {
        // Order matters. Finished or expired requests go silent before anything else. Requests
        // from another device are only shown, even a call. A call from this phone is then asked
        // without a reason, before the permission checks.
        done || now >= r.deadline -> Decision(Plan.Gone)
        source != null && source != me ->
            Decision(Plan.Show, "Попросили с другого устройства")
        !safe(r.action) -> Decision(Plan.Ask)
        // With no device mark we can't tell whether the request came from this phone, so it is
        // asked rather than run silently.
        source == null -> Decision(Plan.Ask, "Попросили не с этого телефона")
        !assistant -> Decision(Plan.Ask, "ZenmeRex не выбран цифровым ассистентом")
        !backgroundOk -> Decision(Plan.Ask, "Телефон не дал ZenmeRex сделать это самому")
        // Only a calendar event depends on quiet; the other actions ignore it.
        r.action is Action.Calendar && !quiet -> Decision(Plan.Ask, NO_CALENDAR)
        else -> Decision(Plan.Auto)
    }

    private fun kind(a: Action): String = when (a) {
        is Action.Alarm -> "alarm"
        is Action.Timer -> "timer"
        is Action.Calendar -> "calendar"
        is Action.OpenApp -> "app"
        is Action.Settings -> "settings"
        is Action.Call -> "call"
    }

    // ---- тексты -----------------------------------------------------------------------------

    private val ru = Locale.forLanguageTag("ru")

    private val DAY_NAMES = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")

    /**
     * Matches +7 or 8 followed by ten digits. For example, +79161234567 becomes +7 916 123‑45‑67.
     */
    private val RU_NUMBER = Regex("^(\\+7|8)(\\d{3})(\\d{3})(\\d{2})(\\d{2})$")

    /**
     * The hour is not padded: 7 and 5 give "7:05".
     */
    fun hhmm(h: Int, m: Int): String = "%d:%02d".format(h, m)

    /**
     * Zero parts are omitted. For example, 3725 gives "1 ч 2 мин 5 с" and 3600 gives "1 ч". Zero
     * seconds would give an empty string, which parse excludes.
     */
    fun duration(seconds: Int): String {
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return listOfNotNull(
            h.takeIf { it > 0 }?.let { "$it ч" },
            m.takeIf { it > 0 }?.let { "$it мин" },
            s.takeIf { it > 0 }?.let { "$it с" },
        ).joinToString(" ")
    }

    /**
     * The named groups only match the sorted, distinct list that parse produces.
     */
    private fun days(days: List<Int>): String? = when (days) {
        emptyList<Int>() -> null
        listOf(1, 2, 3, 4, 5) -> "по будням"
        listOf(6, 7) -> "по выходным"
        (1..7).toList() -> "каждый день"
        else -> days.joinToString(", ") { DAY_NAMES[it - 1] }
    }

    private fun whenText(a: Action.Calendar, zone: ZoneId): String {
        // Дата события на весь день берётся в UTC.
        if (a.allDay) {
            return Instant.ofEpochMilli(a.start).atZone(ZoneId.of("UTC"))
                .format(DateTimeFormatter.ofPattern("d MMM", ru)) + ", весь день"
        }
        val start = Instant.ofEpochMilli(a.start).atZone(zone)
        val head = start.format(DateTimeFormatter.ofPattern("EEE, d MMM, H:mm", ru))
        val end = a.end?.let { Instant.ofEpochMilli(it).atZone(zone) }
        val tail = end?.let {
            "–" + it.format(
                DateTimeFormatter.ofPattern(
                    if (it.toLocalDate() == start.toLocalDate()) "H:mm" else "d MMM, H:mm",
                    ru,
                ),
            )
        } ?: ""
        return head + tail
    }

    /**
     * label only replaces the app name for OpenApp; it is ignored for other actions.
     */
    fun summary(a: Action, zone: ZoneId = ZoneId.systemDefault(), label: String? = null): String = when (a) {
        is Action.Alarm ->
            "будильник на " + hhmm(a.hour, a.minute) +
                (days(a.days)?.let { " $it" } ?: "") +
                (a.label?.let { " «$it»" } ?: "")
        is Action.Timer ->
            "таймер на " + duration(a.seconds) + (a.label?.let { " «$it»" } ?: "")
        is Action.Calendar ->
            "событие «${a.title}», " + whenText(a, zone) + (a.location?.let { " · $it" } ?: "")
        is Action.OpenApp ->
            "приложение «${label ?: a.app}»"
        is Action.Settings ->
            "настройки " + (SETTINGS_PAGES[a.page] ?: "телефона («${a.page}»)")
        is Action.Call ->
            "звонок — " + (a.name?.let { "$it, " } ?: "") + number(a.number)
    }

    /** Российский номер — с неразрывными пробелами и дефисами, остальные как есть. */
    fun number(n: String): String =
        RU_NUMBER.matchEntire(n)?.groupValues?.let {
            "${it[1]}\u00a0${it[2]}\u00a0${it[3]}\u2011${it[4]}\u2011${it[5]}"
        } ?: n

    fun verb(a: Action): String = when (a) {
        is Action.Alarm -> "Поставить"
        is Action.Timer -> "Запустить"
        is Action.Calendar -> "Добавить"
        is Action.OpenApp, is Action.Settings -> "Открыть"
        is Action.Call -> "Позвонить"
    }

    fun question(a: Action, zone: ZoneId = ZoneId.systemDefault(), label: String? = null): String {
        if (a is Action.Call) {
            // A separate wording is needed here because verb plus summary would read "Позвонить
            // звонок — …".
            return "Позвонить: " + (a.name?.let { "$it, " } ?: "") + number(a.number) + "?"
        }
        return verb(a) + " " + summary(a, zone, label) + "?"
    }

    /** Ближайший момент срабатывания будильника после [now] с учётом дней недели. */
    fun nextAlarmAt(a: Action.Alarm, now: Long, zone: ZoneId = ZoneId.systemDefault()): Long {
        val current = Instant.ofEpochMilli(now).atZone(zone)
        // Offsets 0..7 include the same weekday one week later. For example, an alarm for Monday
        // at 7:00 with days [1], checked on Monday at 8:00, is found at offset 7.
        for (offset in 0L until 8L) {
            val date = current.toLocalDate().plusDays(offset)
            val at = date.atTime(a.hour, a.minute).atZone(zone)
            if (at.isAfter(current) && (a.days.isEmpty() || date.dayOfWeek.value in a.days)) {
                return at.toInstant().toEpochMilli()
            }
        }
        // Reached only if no date in the eight-day window matched, such as days holding values
        // outside 1..7. It then falls back to tomorrow at that time.
        return current.toLocalDate().plusDays(1).atTime(a.hour, a.minute).atZone(zone).toInstant().toEpochMilli()
    }

    fun resultText(
        r: Request,
        status: Status,
        device: String?,
        detail: String?,
        zone: ZoneId = ZoneId.systemDefault(),
        label: String? = null,
        confirmed: Boolean = true,
    ): String {
        val s = summary(r.action, zone, label)
        val what = when (status) {
            // confirmed only affects the text of Done.
            Status.Done -> (if (confirmed) "сделано — " else "выполнено, но не подтверждено — ") + s
            Status.Opened -> "открыт экран, закончит человек — $s"
            Status.Declined -> "человек отказался — $s"
            Status.Failed -> "не получилось — $s"
            Status.Cancelled -> "человек отменил — $s"
        }
        // The request id is appended so the text can be matched back to the request.
        return "[Телефон" + (device?.let { " «$it»" } ?: "") + "] " + what +
            (detail?.let { ". $it" } ?: "") + " (phone_action ${r.id})"
    }
}
