package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.CutOffException
import com.zenmerex.app.core.net.NoAnswerException
import com.zenmerex.app.core.text.ruPlural
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Installing and updating an agent on the computer through the computer's `tool.systemTasks`
 * capability: a task is started, its events are polled, and its result is turned into an outcome.
 */
object AgentInstall {

  /** Which of install / reinstall / update was asked for, with the name sent on the wire. */
  enum class Intent(val wire: String) {
    Install("install"), Reinstall("reinstall"), Update("update"),
  }

  /**
   * One task's evidence: the step in progress, the download counters when reported, and the last
   * lines of the task's own output.
   */
  data class Progress(
    val startedAt: Long,
    val step: String? = null,
    val done: Long? = null,
    val total: Long? = null,
    val lines: List<String> = emptyList(),
    /** The task's answer was lost and the result is being read from what is installed. */
    val watching: Boolean = false,
    /** The computer reported that it waits for another install to finish. */
    val waitingForOther: Boolean = false,
  )

  /** The progress together with the fault details reported by an error event. */
  data class TaskState(
    val progress: Progress,
    val errorCode: String? = null,
    val host: String? = null,
    val exitCode: Int? = null,
    val logPath: String? = null,
  )

  /** How the computer is called: a method name, a params object and a timeout. */
  interface Calls {
    suspend fun call(method: String, params: JsonObject, timeoutMs: Long): JsonElement
  }

  /** Source of the current time and of waiting, replaceable in tests. */
  class Clock(
    val now: () -> Long = { System.currentTimeMillis() },
    val sleep: suspend (Long) -> Unit = { delay(it) },
  )

  /** Poll cadence and the budgets after which the poll and the watch give up. */
  data class Timing(
    val pollMs: Long = 1000L,
    val pollGiveUpMs: Long = 300_000L,
    val taskMaxMs: Long = 2_400_000L,
    val watchEveryMs: Long = 5_000L,
    val watchForMs: Long = 1_200_000L,
  )

  /** The system task kind for installing an agent. */
  const val KIND = "provider.cli.install.v1"

  const val ONE_CALL = "one-call"

  /**
   * timing is read on each loop pass, so a replacement also applies to a task already running.
   */
  @Volatile
  internal var timing = Timing()

  internal val TASKS_REQUEST = jsonOf("id" to "tool.systemTasks")

  fun calls(client: HappierClient, machineId: String): Calls = object : Calls {
    override suspend fun call(method: String, params: JsonObject, timeoutMs: Long): JsonElement =
      client.machineRpc(machineId, method, params, timeoutMs)
  }

  /** The system task kinds a `capabilities.detect` answer reports, or empty when it reported none. */
  internal fun kindsOf(detected: JsonElement?): Set<String> {
    val described = detected["results"]["tool.systemTasks"]
    // Only a result marked ok yields kinds. Anything else is an empty set.
    if (described["ok"].bool != true) return emptySet()
    return (described["data"]["kinds"].arr ?: emptyList())
      .mapNotNull { it.str }.toSet()
  }

  /** The system task kinds the computer offers; a failed call is an empty set. */
  internal suspend fun kinds(calls: Calls): Set<String> =
    orNull {
      kindsOf(calls.call("capabilities.detect",
        jsonOf("requests" to JsonArray(listOf(TASKS_REQUEST))), 30_000L))
    } ?: emptySet()

  private const val KEEP_LINES = 200

  /**
   * Folds one poll's events into the state: a progress event sets the counters, a log event appends
   * and keeps the last [KEEP_LINES], an error event is the fault row, a step event names what runs.
   */
  internal fun read(state: TaskState, events: List<JsonElement>): TaskState {
    var progress = state.progress
    var errorCode = state.errorCode
    var host = state.host
    var exitCode = state.exitCode
    var logPath = state.logPath
    events.forEach { event ->
      val data = event["data"] as? JsonObject
      when (event["type"].str) {
        "progress" -> progress = progress.copy(
          done = data["done"].long,
          total = data["total"].long?.takeIf { it > 0L })
        "log" -> event["message"].str?.let { line ->
          progress = progress.copy(
            lines = (progress.lines + line).takeLast(KEEP_LINES),
            waitingForOther = progress.waitingForOther
              || progress.step == null && line.startsWith(WAITING_LINE))
        }
        "step" -> progress = progress.copy(
          step = event["stepId"].str ?: progress.step,
          done = null, total = null, waitingForOther = false)
        "error" -> {
          // Each error event replaces all four fields. A field it lacks becomes null.
          errorCode = data["code"].str
          host = data["host"].str?.takeIf { it.isNotBlank() }
          exitCode = data["exitCode"].long?.toInt()
          logPath = data["logPath"].str
        }
      }
    }
    return TaskState(progress, errorCode, host, exitCode, logPath)
  }

  /** The line shown for the current progress of installing or updating [title]. */
  fun label(p: Progress, title: String, update: Boolean): String {
    if (p.watching) {
      return (if (update) "Обновляю" else "Ставлю") + " на компьютере, это может занять до 20 минут"
    }
    if (p.waitingForOther) return "Жду, пока закончится другая установка $title"
    return when (p.step) {
      null -> "Начинаю"
      "unpack" -> "Распаковываю $title"
      "vendor" -> if (update) "Обновляю $title" else "Запускаю установщик $title"
      "verify" -> "Проверяю, что $title запускается"
      "package" -> if (update) "Обновляю $title" else "Ставлю $title"
      "plan" -> "Проверяю $title на компьютере"
      "reach" -> "Проверяю связь"
      "download" -> {
        val size = p.done?.let { done ->
          " — " + megabytes(done) + (p.total?.let { " из " + megabytes(it) } ?: "") + " МБ"
        } ?: ""
        "Скачиваю $title$size"
      }
      else -> if (update) "Обновляю $title" else "Ставлю $title"
    }
  }

  /** Megabytes with one decimal below ten (comma as separator, ",0" dropped), whole above. */
  private fun megabytes(bytes: Long): String {
    val mb = bytes / 1_048_576.0
    if (mb < 10.0) {
      // Locale.ROOT fixes the decimal point as '.', so the replace yields a comma. For example,
      // 1_572_864 bytes gives "1,5" and 5_242_880 bytes gives "5,0", shown as "5".
      return String.format(Locale.ROOT, "%.1f", mb).replace('.', ',').removeSuffix(",0")
    }
    // From ten on, the value is truncated, not rounded: 10.9 MB shows as "10".
    return mb.toLong().toString()
  }

  /**
   * The outcome read from what is installed now: only an available version counts, and an update
   * only when it differs from the known version before it.
   */
  internal fun done(intent: Intent, before: AgentTools.Found?, now: AgentTools.Found?): AgentTools.Updated? =
    if (now == null || !now.available || now.version == null) null else when (intent) {
      Intent.Install, Intent.Reinstall -> AgentTools.Updated(
        true, now.version, "Установлено",
        if (intent == Intent.Install) "installed" else "reinstalled")
      // Without a known earlier version an unchanged install cannot be told from an update.
      Intent.Update -> if (before?.version != null && now.version != before.version)
        AgentTools.Updated(true, now.version, "Готово", "updated")
      else null
    }

  /**
   * Runs one install, reinstall or update and returns its outcome. Null when the computer does not
   * offer the install task or did not start it.
   */
  internal suspend fun task(
    calls: Calls,
    tool: AgentTools.Tool,
    intent: Intent,
    before: AgentTools.Found?,
    onProgress: (Progress) -> Unit,
    clock: Clock,
    installTask: Boolean? = null,
    // A task already running on the computer, followed by its id instead of starting a new one.
    resume: TaskRef? = null,
    // When the task started, if before this call.
    startedAt: Long? = null,
    // Reports the task being followed, or null once it is no longer followed.
    onTask: (TaskRef?) -> Unit = {},
  ): AgentTools.Updated? {
    // `null` means "ask the computer".
    if (resume == null && !(installTask ?: (KIND in kinds(calls)))) return null
    // A resumed task keeps its original start, so elapsed time and budgets continue rather than
    // restart.
    val zeroed = startedAt ?: clock.now()
    var state = TaskState(Progress(zeroed))
    onProgress(state.progress)
    val taskId = resume?.taskId ?: run {
      val request = jsonOf("protocolVersion" to 1, "kind" to KIND,
        "params" to jsonOf(
          "providerId" to tool.id, "intent" to intent.wire,
          "allowVendorRecipeExecution" to true))
      val taskId = try {
        val started = calls.call("capabilities.invoke", tasks("start", jsonOf("spec" to request)),
          30_000L)
        // A refused start means the task did not start, so the result is null, not a failure.
        if (started["ok"].bool != true) return null
        started["result"]["taskId"].str
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // Only a lost answer leads to watching. A refusal becomes a failure with the error's
        // message.
        if (!answerLost(e)) return AgentTools.Updated(false, null,
          e.message ?: "Компьютер не ответил")
        // The task may have started before the answer was lost; the result is read from what is
        // installed.
        return watch(calls, tool, intent, before, zeroed, onProgress, clock)
      }
      taskId ?: return null
    }
    onTask(TaskRef(taskId, resume?.cursor ?: 0L))
    // Polling always starts at cursor 0, so a resumed task's earlier events are read again into
    // the fresh state.
    var cursor = 0L
    var continuous = clock.now()
    while (true) {
      val polled = try {
        calls.call("capabilities.invoke", tasks("poll", jsonOf("taskId" to taskId, "cursor" to cursor)),
          30_000L)
      } catch (e: CancellationException) {
        throw e
      } catch (_: Exception) {
        null
      }
      // A failed call leaves polled null, which reads as not ok. Only an ok poll resets the
      // give-up clock.
      if (polled["ok"].bool == true) {
        continuous = clock.now()
        val result = polled["result"]
        val events = result["events"].arr ?: emptyList()
        state = read(state, events)
        // Without nextCursor, the cursor moves past the events just read.
        cursor = result["nextCursor"].long ?: (cursor + events.size)
        onProgress(state.progress)
        val outcome = result["result"] as? JsonObject
        if (outcome != null) {
          onTask(null)
          return finish(outcome, state, tool, intent)
        }
        // The cursor is reported after every poll, so a later call can resume following this task.
        onTask(TaskRef(taskId, cursor))
      } else {
        // The computer no longer knows this task id, so polling it again cannot succeed.
        if (polled["error"]["message"].str?.contains("Unknown system task") == true) {
          onTask(null)
          return interrupted(calls, tool, intent, before)
        }
        // The give-up is measured from the last ok poll, not from the start. With the default
        // 300_000 ms, five minutes without an answer stops the poll.
        if (clock.now() - continuous > timing.pollGiveUpMs) {
          // The computer stopped answering polls: the result is read from what is installed.
          onTask(null)
          return watch(calls, tool, intent, before, zeroed, onProgress, clock)
        }
      }
      // The overall budget counts from zeroed, including time before this call when startedAt was
      // given. The default 2_400_000 ms is 40 minutes.
      if (clock.now() - zeroed > timing.taskMaxMs) {
        onTask(null)
        return AgentTools.Updated(false, null,
          tool.title + " всё ещё " + (if (intent == Intent.Update) "обновляется" else "ставится")
            + " на компьютере — проверьте позже",
          lines = state.progress.lines)
      }
      clock.sleep(timing.pollMs)
    }
  }

  /** The outcome of a finished task from its result object. */
  internal fun finish(result: JsonObject, state: TaskState, tool: AgentTools.Tool, intent: Intent): AgentTools.Updated {
    val update = intent == Intent.Update
    return if (result["ok"].bool != true) {
      val error = result["error"]
      AgentTools.Updated(false, null, AgentTools.taskError(
        state.errorCode ?: error["code"].str, error["message"].str, tool.title,
        state.host, state.exitCode, update),
        logPath = state.logPath,
        lines = state.progress.lines)
    } else {
      val data = result["data"]
      val outcome = data["outcome"].str
      // An unparsed version is kept as the raw string.
      AgentTools.Updated(true, data["version"].str?.let { AgentTools.parseVersion(it) ?: it },
        when (outcome) {
          "installed" -> "Установлено"
          "reinstalled" -> "Установлено заново"
          "updated" -> "Готово"
          else -> if (update) "Уже последняя версия" else "Уже установлен"
        },
        outcome,
        data["logPath"].str,
        reachWarning(data["reach"].arr, tool.title),
        lines = state.progress.lines)
    }
  }

  /**
   * A warning when the sign-in address the agent uses was refused or unreachable from the computer,
   * or null when there is none.
   */
  internal fun reachWarning(reach: JsonArray?, title: String): String? {
    val sign = reach?.firstOrNull {
      // Only an explicit false for reachable counts. A missing flag is not a warning.
      it["purpose"].str == "signIn" && (it["regionRefused"].bool == true || it["reachable"].bool == false)
    } ?: return null
    val url = sign["url"].str ?: return null
    // An address that does not parse is shown whole.
    val host = orNull { URI(url).host }
    return "Вход в $title может не пройти: ${host ?: url} недоступен из сети этого компьютера."
  }

  /** The log line the computer writes while another install holds the lock. */
  private const val WAITING_LINE = "Waiting for another install"

  /** A followed task: its id and the cursor read up to. */
  data class TaskRef(val taskId: String, val cursor: Long)

  /** Whether the error means the answer was lost rather than refused. */
  internal fun answerLost(e: Throwable): Boolean =
    e is CutOffException || e is NoAnswerException
      || e is RpcException && e.code == null && e.message?.contains("timed out", ignoreCase = true) == true

  /**
   * Cancellation passes through; any other exception becomes null.
   */
  internal inline fun <T> orNull(block: () -> T): T? =
    try { block() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }

  private fun tasks(method: String, params: JsonObject) = jsonOf(
    "id" to "tool.systemTasks", "method" to method, "params" to params)

  /** The download fraction, only while the download step reports both counters. */
  fun fraction(p: Progress): Float? {
    val done = p.done ?: return null
    val total = p.total ?: return null
    if (p.step != "download") return null
    // done can exceed total, so the fraction is clamped to 0..1.
    return (done.toFloat() / total).coerceIn(0f, 1f)
  }

  /** Elapsed time as m:ss, or h:mm:ss from an hour on. */
  fun elapsed(ms: Long): String {
    // Negative input shows as "0:00". For example, 3_725_000 ms gives "1:02:05" and 65_000 ms
    // gives "1:05".
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
  }

  internal fun minutes(n: Long): String =
    "$n ${ruPlural(n, "минуту", "минуты", "минут")}"

  /**
   * Waits for the outcome to show up in what is installed, when the task's own answer was lost.
   */
  internal suspend fun watch(
    calls: Calls,
    tool: AgentTools.Tool,
    intent: Intent,
    before: AgentTools.Found?,
    startedAt: Long,
    onProgress: (Progress) -> Unit,
    clock: Clock,
  ): AgentTools.Updated {
    // Without a known earlier version an update cannot be recognised from what is installed.
    if (intent == Intent.Update && before?.version == null) {
      return AgentTools.Updated(false, null,
        "Компьютер не ответил вовремя — обновление может ещё идти. Проверьте версию позже.")
    }
    // The default watchForMs of 1_200_000 ms matches the "до 20 минут" shown while watching.
    val until = clock.now() + timing.watchForMs
    while (clock.now() < until) {
      onProgress(Progress(startedAt, watching = true))
      // The first check comes one watchEveryMs after the watch starts.
      clock.sleep(timing.watchEveryMs)
      // A failed detect counts as not installed yet, and the watch goes on.
      val found = orNull { AgentTools.detect(calls, only = listOf(tool.id))[tool.id] }
      done(intent, before, found)?.let { return it }
    }
    // Whole minutes since the task started, not since the watch began. For example, 1_250_000 ms
    // gives 20.
    val s = minutes((clock.now() - startedAt) / 60_000L)
    return AgentTools.Updated(false, null,
      if (intent == Intent.Update)
        "За $s компьютер не сообщил, чем закончилось обновление, и версия ${tool.title}"
          + " не сменилась. Проверьте позже или обновите снова."
      else
        "За $s компьютер не сообщил, чем закончилась установка, и ${tool.title}"
          + " на нём не появился. Проверьте позже или нажмите «Повторить».")
  }

  /** The computer no longer knows the task: the outcome is read once from what is installed. */
  private suspend fun interrupted(
    calls: Calls,
    tool: AgentTools.Tool,
    intent: Intent,
    before: AgentTools.Found?,
  ): AgentTools.Updated {
    // This is read once, without waiting. A failed detect falls through to the interrupted
    // message.
    val found = orNull { AgentTools.detect(calls, only = listOf(tool.id))[tool.id] }
    done(intent, before, found)?.let { return it }
    val prefix = if (intent == Intent.Update) "Обновление прервалось" else "Установка прервалась"
    return AgentTools.Updated(false, null,
      prefix + ": ZenmeRex на компьютере перезапустился. Нажмите «Повторить».",
      interrupted = true)
  }

  /** The last output line, shown only while the installer itself runs. */
  fun installerLine(p: Progress): String? {
    val line = p.lines.lastOrNull() ?: return null
    return if (p.step == "vendor" || p.step == "package") line else null
  }
}
