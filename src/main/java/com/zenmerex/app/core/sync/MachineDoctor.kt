/*
 * Runs a machine check on a connected computer and turns its findings into short Russian texts for
 * the screen. run first asks the computer which task kinds it supports, starts KIND through
 * tool.systemTasks, then polls with a cursor until a final result arrives or the computer stays
 * silent too long. parse turns that result into Outcome.Done. items passes each finding to words
 * and sorts them, and summary builds the headline over that list. The only shared mutable state is
 * timing, which run reads on every loop pass.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.update.NodeModules
import java.util.concurrent.CancellationException
import kotlin.math.absoluteValue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Диагностика компьютера: запускает задачу `machine.doctor.v1` через `tool.systemTasks`
 * (`start`, затем цикл `poll`) и пересказывает найденное простыми словами. Доктор ничего не чинит,
 * он только объясняет, что мешает и что с этим сделать.
 */
object MachineDoctor {

    /**
     * Passed to FailureCauses.text as the "what to do next" part, so those texts end with the same
     * button hint used elsewhere in this object.
     */
    private const val AGAIN = "нажмите «Проверить снова»"

    /**
     * Used twice: run looks for it among the kinds the computer reports, and it is the kind placed
     * in the start spec.
     */
    const val KIND = "machine.doctor.v1"

    /** Порядок важен: [items] сортирует по нему, самые серьёзные — первыми. */
    enum class Status { Ok, Info, Warn, Problem }

    /**
     * Одна проверка из ответа компьютера.
     * @param data сырые данные проверки как есть.
     */
    data class Finding(val id: String, val status: Status, val cause: String?, val data: JsonObject?)

    /**
     * The three ways run can end; only Done carries findings, and only items and parse work with
     * it.
     */
    sealed interface Outcome {
        data class Done(
            val checkedAt: Long,
            val platform: String,
            val findings: List<Finding>,
        ) : Outcome

        /** Проверка не состоялась; [message] — текст для пользователя. */
        data class Failed(val message: String) : Outcome

        /** Компьютер не умеет `machine.doctor.v1`. */
        data object Unsupported : Outcome
    }

    /**
     * One ready-to-show line: title and text come from words, while id and status are copied from
     * the finding.
     */
    data class Item(val id: String, val status: Status, val title: String, val text: String)

    /** Находки, о которых стоит сказать: без `Ok`, самые серьёзные — первыми. */
    fun items(outcome: Outcome.Done): List<Item> =
        outcome.findings
            .filter { it.status != Status.Ok }
            .mapNotNull { words(it, outcome.platform) }
            .sortedByDescending { it.status }

    /** Одна строка-итог над списком. */
    fun summary(items: List<Item>): String {
        // Info items count toward neither total, so a list made only of Info items still gets the
        // "nothing interferes" headline.
        val problems = items.count { it.status == Status.Problem }
        val warns = items.count { it.status == Status.Warn }
        // Branch order matters: any problem picks the second text even when warnings exist, and
        // warnings are then appended; the else branch is reached only with zero problems and at
        // least one warning.
        return when {
            problems == 0 && warns == 0 -> "Ничего не мешает ZenmeRex на этом компьютере"
            problems > 0 ->
                "Есть что исправить: ${plural(problems, "проблема", "проблемы", "проблем")}" +
                    if (warns > 0) ", ${plural(warns, "предупреждение", "предупреждения", "предупреждений")}" else ""
            else -> "Можно работать, но стоит посмотреть: ${plural(warns, "предупреждение", "предупреждения", "предупреждений")}"
        }
    }

    /**
     * Russian plural form by the last digits: 1 → "1 проблема", 21 → "21 проблема", 11 → "11
     * проблем", 22 → "22 проблемы", 12 → "12 проблем", since 12..14 fall outside the few range.
     */
    private fun plural(n: Int, one: String, few: String, many: String): String {
        val mod10 = n % 10
        val mod100 = n % 100
        return "$n " + when {
            mod10 == 1 && mod100 != 11 -> one
            // Excludes 12, 13 and 14, which end in 2..4 but take the many form; for example 112
            // gives mod10 2 and mod100 12, so the many form is used.
            mod10 in 2..4 && (mod100 < 12 || mod100 >= 15) -> few
            else -> many
        }
    }

    /** Строковое поле; пустое, не строковое или отсутствующее — null. */
    private fun JsonObject?.s(key: String): String? =
        (this?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content?.ifBlank { null }

    /** Нестроковое поле как Boolean или число; неверный тип — null, а не исключение. */
    private fun JsonObject?.b(key: String): Boolean? =
        (this?.get(key) as? JsonPrimitive)?.takeUnless { it.isString }?.content?.toBooleanStrictOrNull()

    /**
     * Numeric field read through Double so that values like 1500.0 or 1.5e3 become 1500; fractions
     * are truncated, and strings, booleans or missing keys give null.
     */
    private fun JsonObject?.n(key: String): Long? =
        (this?.get(key) as? JsonPrimitive)?.takeUnless { it.isString }?.content?.toDoubleOrNull()?.toLong()

    /** Текст для экрана по одной находке; неизвестный id — null. */
    internal fun words(f: Finding, platform: String): Item? {
        // Local helper so each branch only supplies the title and text; the id and status always
        // come from the finding itself.
        fun Finding.item(title: String, text: String): Item = Item(id, status, title, text)

        // May be null; s, n and b take a nullable receiver, so lookups on missing data yield null
        // instead of throwing.
        val d = f.data
        // Only the exact platform string "win32" switches the clock advice to the Windows settings
        // path.
        val windows = platform == "win32"
        return when (f.id) {
            "powershell" ->
                when {
                    // Checked before status: when PowerShell did not run at all, that text wins
                    // even if the status is Problem. Only a literal false counts, because b yields
                    // null for anything that is not true/false.
                    d.b("ran") == false -> f.item(
                        "PowerShell запрещён на этом компьютере",
                        FailureCauses.text(FailureCauses.Cause.Blocked, "PowerShell", AGAIN) +
                            " ZenmeRex нужен PowerShell для службы, песочницы и проверок.",
                    )
                    // A Problem where PowerShell did run is treated as restricted language mode;
                    // languageMode is shown when present.
                    f.status == Status.Problem -> f.item(
                        "PowerShell ограничен политикой",
                        "PowerShell работает в ограниченном режиме (${d.s("languageMode") ?: "не FullLanguage"}) — так бывает на рабочих компьютерах с AppLocker или WDAC. " +
                            "ZenmeRex не сможет останавливать зависшие процессы, настроить службу и песочницу. " +
                            "Попросите администратора разрешить PowerShell для ZenmeRex и нажмите «Проверить снова».",
                    )
                    else -> {
                        // Each policy entry becomes "scope: policy"; entries that are not objects
                        // are skipped, so an empty or missing array gives empty parentheses.
                        val policies = (d?.get("policies") as? JsonArray).orEmpty().mapNotNull { element ->
                            (element as? JsonObject)?.let { p -> "${p.s("scope")}: ${p.s("policy")}" }
                        }
                        f.item(
                            "Политика запуска скриптов PowerShell",
                            "Групповая политика задаёт строгую политику запуска скриптов (${policies.joinToString(", ")}). " +
                                "Служба «Работать без входа в Windows» может не установиться. Если она нужна — попросите администратора.",
                        )
                    }
                }
            "wmi" -> f.item(
                "WMI не отвечает",
                "Windows не ответила на запрос WMI — часть проверок и настройка песочницы могут не работать. " +
                    "Перезагрузите компьютер; если не поможет — попросите администратора проверить службу «Инструментарий управления Windows».",
            )
            "clock" -> {
                // Signed skew in milliseconds; the text shows its magnitude in whole minutes by
                // integer division, e.g. -150000 → 2 min, and a missing value shows 0.
                val skew = d.n("skewMs")
                f.item(
                    "Часы компьютера идут неверно",
                    "Часы расходятся с сервером на ${(skew ?: 0L).absoluteValue / 60_000} мин. " +
                        "С неверным временем не проходят проверки сертификатов и вход в агентов. " +
                        (if (windows) "Включите «Установить время автоматически» в Параметры → Время и язык" else "Включите синхронизацию времени") +
                        " и нажмите «Проверить снова».",
                )
            }
            "env-keys" -> {
                // Only string elements are listed; other element types are dropped by str.
                val names = (d?.get("names") as? JsonArray).orEmpty().mapNotNull { it.str }
                f.item(
                    "Ключи агентов в переменных среды",
                    "В переменных среды компьютера: ${names.joinToString(", ")}. " +
                        "Агенты берут такой ключ вместо подписки, и чаты идут по ключу. " +
                        "Чтобы работать по подписке — удалите переменную и перезапустите ZenmeRex на компьютере.",
                )
            }
            "proxy" -> {
                // Falls back to autoConfigUrl when no server field is present; both are used by
                // the two texts below.
                val server = d.s("server") ?: d.s("autoConfigUrl")
                when {
                    // Warn means the proxy is set only in system settings. Any other status uses
                    // the short text, which prefers the proxy taken from the environment.
                    f.status == Status.Warn -> f.item(
                        "Прокси системы не доходит до агентов",
                        "В настройках Windows задан прокси ($server), а агенты (Claude Code, Codex) видят только переменные среды HTTPS_PROXY. " +
                            "Если без прокси агенты не входят и не отвечают — задайте переменную HTTPS_PROXY с тем же адресом и перезапустите ZenmeRex на компьютере.",
                    )
                    else -> f.item(
                        "Прокси",
                        "Агенты выходят в сеть через прокси ${d.s("envProxy") ?: server}.",
                    )
                }
            }
            "onedrive" -> f.item(
                "Данные ZenmeRex в OneDrive",
                "Папка ${d.s("path")} синхронизируется OneDrive — он блокирует файлы во время синхронизации, и ZenmeRex может сбоить. " +
                    "Исключите эту папку из синхронизации OneDrive.",
            )
            "xcode-tools" -> f.item(
                "Нет инструментов командной строки Xcode",
                "Без них на Mac не работают git и часть команд агентов. " +
                    "Поставьте их: xcode-select --install в Терминале, затем нажмите «Проверить снова».",
            )
            "microphone" -> f.item(
                "Микрофон запрещён для программ",
                "В Windows выключен доступ программ к микрофону — диктовка на этом компьютере не будет работать. " +
                    "Включите его: Параметры → Конфиденциальность → Микрофон, затем нажмите «Проверить снова».",
            )
            "vds" -> f.item(
                "Служба «Виртуальный диск» выключена",
                "Песочнице нужны виртуальные диски, а служба «Виртуальный диск» (vds) отключена. " +
                    "Попросите администратора включить её (тип запуска «Вручную») и нажмите «Проверить снова».",
            )
            "admin" -> f.item(
                "Обычная учётная запись Windows",
                "У вас нет прав администратора. Без них не включатся песочница (её настройка — один шаг администратора) " +
                    "и работа без входа в Windows: Windows спросит пароль администратора. " +
                    "Попросите администратора компьютера выполнить эти шаги или дать вам права.",
            )
            "long-paths" -> f.item(
                "Длинные пути выключены",
                "Windows не разрешает пути длиннее 260 знаков — глубокие папки проектов и пакетов могут не открываться. " +
                    "Если появятся ошибки с путями, администратор может включить LongPathsEnabled.",
            )
            "tls" -> {
                // Host of the first entry that has a non-blank code; entries without a code count
                // as reachable. Null when none qualify, and the texts below then use a generic
                // word instead.
                val blocked = (d?.get("hosts") as? JsonArray).orEmpty()
                    .mapNotNull { it as? JsonObject }
                    .filter { it.s("code") != null }
                    .firstOrNull()?.s("host")
                // Status decides which cause is reported: Problem maps to an untrusted
                // certificate, anything else to an unreachable network.
                if (f.status == Status.Problem) {
                    f.item(
                        "Сертификаты подменяются",
                        FailureCauses.text(FailureCauses.Cause.CertificateUntrusted, blocked ?: "сервера", AGAIN, blocked),
                    )
                } else {
                    f.item(
                        "Серверы недоступны",
                        FailureCauses.text(FailureCauses.Cause.NetworkUnreachable, blocked ?: "сервер", AGAIN, blocked),
                    )
                }
            }
            "disk" -> {
                // Volumes without a numeric freeBytes are skipped; the rest become "path —
                // свободно <size>" joined by "; ", with the size formatted by NodeModules.size.
                val volumes = (d?.get("volumes") as? JsonArray).orEmpty().mapNotNull { element ->
                    val v = element as? JsonObject ?: return@mapNotNull null
                    val free = v.n("freeBytes") ?: return@mapNotNull null
                    "${v.s("path") ?: "диск"} — свободно ${NodeModules.size(free)}"
                }.joinToString("; ")
                // The same volume text feeds both branches: as a detail for the DiskFull cause on
                // Problem, or as the start of the low-space warning otherwise.
                if (f.status == Status.Problem) {
                    f.item(
                        "Мало места на диске",
                        FailureCauses.text(FailureCauses.Cause.DiskFull, "ZenmeRex", AGAIN, detail = volumes),
                    )
                } else {
                    f.item(
                        "Места на диске впритык",
                        "$volumes. Обновления и агенты поместятся, но песочнице нужно 8 ГБ на системном диске, голосу и распознаванию — около 4 ГБ. " +
                            "Освободите место, если они нужны, и нажмите «Проверить снова».",
                    )
                }
            }
            "overrides" -> {
                // Entries that are not objects are ignored. The name shadows the outer items
                // function only inside this branch.
                val items = (d?.get("items") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
                // Only an explicit false marks a path as missing; a missing or non-boolean exists
                // field counts as present.
                val missing = items.filter { it.b("exists") == false }
                // When any path is missing, only those paths are listed; otherwise every entry is
                // listed as a manual override.
                if (missing.isNotEmpty()) {
                    f.item(
                        "Путь к агенту указывает в никуда",
                        "${missing.joinToString("; ") { "${it.s("name")} = ${it.s("path")}" }} — такого файла нет, и агент не запустится. " +
                            "Удалите переменную или исправьте путь и перезапустите ZenmeRex на компьютере.",
                    )
                } else {
                    f.item(
                        "Пути к агентам заданы вручную",
                        "${items.joinToString("; ") { "${it.s("name")} = ${it.s("path")}" }}. ZenmeRex запускает эти копии, а не свои.",
                    )
                }
            }
            "gpu" -> {
                // The GPU name is optional and replaced by a generic phrase; both driver versions
                // are interpolated as they are.
                val name = d.s("name")
                f.item(
                    "Драйвер видеокарты NVIDIA устарел",
                    "${name ?: "Видеокарта NVIDIA"}: драйвер ${d.s("driverVersion")}, а ускорению голоса и распознавания нужен ${d.s("minDriverVersion")} " +
                        "или новее — без него они идут на процессоре, медленно. Обновите драйвер с сайта NVIDIA и нажмите «Проверить снова».",
                )
            }
            "linger" -> f.item(
                "Службы останавливаются после выхода",
                "ZenmeRex остановится, когда вы выйдете из системы. Чтобы он работал всегда: loginctl enable-linger в терминале компьютера.",
            )
            "cpu" -> f.item(
                "Процессор без AVX2",
                "Процессор не поддерживает инструкции AVX2: часть агентов ставится в упрощённой сборке, ускорение голоса и распознавания может быть недоступно.",
            )
            "node" -> {
                // Shared by both branches: Warn means an old version, and any other status only
                // reports that another Node.js exists.
                val ver = d.s("version") ?: "неизвестной версии"
                if (f.status == Status.Warn) {
                    f.item(
                        "Старый Node.js на компьютере",
                        "На компьютере стоит свой Node.js $ver (${d.s("path")}). " +
                            "ZenmeRex запускает агентов своим Node.js, но то, что вы ставили сами через npm, может требовать Node.js 20 или новее. " +
                            "Обновите или удалите старый Node.js, если он не нужен.",
                    )
                } else {
                    f.item(
                        "Свой Node.js на компьютере",
                        "Node.js $ver (${d.s("path")}). ZenmeRex запускает агентов своим, этот не мешает.",
                    )
                }
            }
            "agent-settings" -> {
                // Only object entries with a non-blank setting string are named.
                val names = (d?.get("items") as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.s("setting") }
                f.item(
                    "Свои настройки агентов",
                    "В настройках агентов есть то, что меняет, куда они ходят или как входят: ${names.joinToString(", ")}. " +
                        "Если вход или чаты ведут себя странно — проверьте эти настройки.",
                )
            }
            else -> null
        }
    }

    /** Период опроса задачи и сколько ждать без ответа, прежде чем сдаться. */
    data class Timing(val pollMs: Long = 700, val giveUpMs: Long = 120_000)

    /**
     * Volatile so that a replacement Timing is seen by a run already looping on another thread; it
     * is read again on every pass, so a change applies from the next poll.
     */
    @Volatile
    internal var timing = Timing()

    /**
     * Envelope for capabilities.invoke that sends a start or poll call to tool.systemTasks with
     * the given params.
     */
    private fun tasks(method: String, params: JsonObject): JsonObject =
        jsonOf("id" to "tool.systemTasks", "method" to method, "params" to params)

    /**
     * Запускает проверку на компьютере и ждёт её результата.
     * @param recheck передаётся задаче как `recheck: true`.
     */
    suspend fun run(
        calls: AgentInstall.Calls,
        recheck: Boolean = false,
        clock: AgentInstall.Clock = AgentInstall.Clock(),
    ): Outcome {
        /**
         * First asks which task kinds the computer supports. Any failure other than cancellation
         * becomes null and ends in Failed, so an unreachable computer is not reported as
         * Unsupported.
         */
        val caps = try {
            calls.call(
                "capabilities.detect",
                jsonOf("requests" to JsonArray(listOf(AgentInstall.TASKS_REQUEST))),
                30_000L,
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine stops the check instead of
            // turning into Failed.
            throw e // отмену не глотаем
        } catch (e: Exception) {
            null
        }
        if (caps == null) {
            return Outcome.Failed("Компьютер не ответил. Проверьте, что он включён, и нажмите «Проверить снова».")
        }
        /**
         * The computer answered but does not list KIND, so no task is started.
         */
        if (KIND !in AgentInstall.kindsOf(caps)) return Outcome.Unsupported

        /**
         * The params object stays empty unless recheck is set, so the flag is sent only when it is
         * true.
         */
        val spec = jsonOf(
            "protocolVersion" to 1,
            "kind" to KIND,
            "params" to if (recheck) jsonOf("recheck" to true) else jsonOf(),
        )
        val started = try {
            calls.call("capabilities.invoke", tasks("start", jsonOf("spec" to spec)), 30_000L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (started == null) {
            return Outcome.Failed("Компьютер не ответил. Проверьте, что он включён, и нажмите «Проверить снова».")
        }

        /**
         * Read before the ok check because both are required: a reply marked ok but without a
         * taskId string is also treated as a failed start.
         */
        val taskId = started["result"]["taskId"].str
        if (started["ok"].bool != true || taskId == null) {
            // Uses the computer's own error message when the reply has one.
            return Outcome.Failed(started["error"]["message"].str ?: "Компьютер не начал проверку.")
        }

        /**
         * The cursor is sent with each poll and moves only when a reply gives nextCursor, so a
         * reply without it repeats the previous position.
         */
        var cursor = 0L
        /**
         * Time of the last successful reply; it starts at the task start, so the give-up window
         * counts from there.
         */
        var seenAt = clock.now()
        while (true) {
            // A failed call leaves polled null and takes the same path as a reply without ok true.
            val polled = try {
                calls.call(
                    "capabilities.invoke",
                    tasks("poll", jsonOf("taskId" to taskId, "cursor" to cursor)),
                    30_000L,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // Only a reply with ok true resets the silence timer; replies with ok false or missing
            // do not.
            if (polled["ok"].bool == true) {
                seenAt = clock.now()
                val result = polled["result"]
                cursor = result["nextCursor"].long ?: cursor
                // Пока задача не закончилась, результата нет — опрашиваем снова.
                val taskResult = result["result"] as? JsonObject
                // The task result is nested inside the poll result and appears only once the task
                // has finished. Its own ok flag decides between Failed and parsing the data.
                if (taskResult != null) {
                    if (taskResult["ok"].bool != true) {
                        return Outcome.Failed(taskResult["error"]["message"].str ?: "Проверка не удалась.")
                    }
                    return parse(taskResult["data"])
                }
            } else if (clock.now() - seenAt > timing.giveUpMs) {
                // Сбой связи или ошибка опроса: сдаёмся, только если ответа нет дольше giveUpMs.
                return Outcome.Failed("Компьютер перестал отвечать. Проверьте, что он включён, и нажмите «Проверить снова».")
            }
            // Reached after every pass that did not return, both after a good reply without a
            // final result and after a tolerated failure, so polling never runs back to back.
            clock.sleep(timing.pollMs)
        }
    }

    /**
     * Reads whatever the task reported. A missing checkedAt becomes 0 and a missing platform an
     * empty string, which words never treats as Windows.
     */
    internal fun parse(data: JsonElement?): Outcome.Done {
        val checked = data["checkedAt"].long ?: 0L
        val platform = data["platform"].str.orEmpty()
        // Findings without a string id are dropped; the remaining ones keep the order the computer
        // reported them in.
        val findings = data["findings"].arr.orEmpty().mapNotNull { f ->
            val id = f["id"].str ?: return@mapNotNull null
            // Unknown or missing statuses map to Ok, and items later filters Ok out, so such
            // findings never reach the screen.
            val status = when (f["status"].str) {
                "problem" -> Status.Problem
                "warn" -> Status.Warn
                "info" -> Status.Info
                else -> Status.Ok // неизвестный статус считаем Ok
            }
            // data is kept only when it is a JSON object; any other shape becomes null, and words
            // then falls back to its defaults.
            Finding(id, status, f["cause"].str, f["data"] as? JsonObject)
        }
        return Outcome.Done(checked, platform, findings)
    }
}
