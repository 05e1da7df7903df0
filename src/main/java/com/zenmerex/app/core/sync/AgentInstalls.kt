/*
 * Runs AI tool installs on computers in a long-lived scope, so an install survives the screen that
 * started it. The current state of each install is published through a StateFlow of jobs keyed by
 * machine and tool. Remote install tasks are remembered in a JSON file so that resume can reattach
 * to them after a restart. The start and resume paths lock on the instance, so a second request
 * for the same key gets the same Deferred instead of a parallel install. Progress callbacks from
 * work update the job map and feed keep, which decides when to rewrite the file.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * Ведёт установки ИИ на компьютерах в [scope], а не в экране: закрытый экран
 * установку не прерывает.
 *
 * Задачи, за которыми идёт слежка, хранятся в [file], и [resume] поднимает
 * их после перезапуска.
 */
class AgentInstalls(
    private val client: HappierClient,
    // Где хранить [kept] между запусками; `null` — не хранить.
    private val file: File?,
    private val scope: CoroutineScope,
    private val clock: AgentInstall.Clock = AgentInstall.Clock(),
) {
    /**
     * Identity of one install, a machine plus a tool; the same key indexes jobs, going and kept.
     */
    data class Key(val machineId: String, val toolId: String)

    /**
     * [result] — `null`, пока установка идет.
     */
    data class Job(
        val key: Key,
        val intent: AgentInstall.Intent,
        val progress: AgentInstall.Progress,
        val result: AgentTools.Updated? = null,
    ) {
        /**
         * A job counts as running exactly until work stores a result in it.
         */
        val running: Boolean get() = result == null
    }

    /**
     * Every change replaces the whole map through update, so collectors of jobs always see a
     * complete snapshot.
     */
    private val _jobs = MutableStateFlow<Map<Key, Job>>(emptyMap())
    val jobs: StateFlow<Map<Key, Job>> = _jobs

    /** Идущие установки — чтобы повторный [start] получил ту же самую. */
    private val going = ConcurrentHashMap<Key, Deferred<AgentTools.Updated>>()

    /** Задачи на компьютерах, за которыми следим, по ключу. */
    private val kept = ConcurrentHashMap<Key, Kept>()

    /**
     * Заводит установку — или возвращает уже идущую для того же компьютера
     * и того же ИИ.
     *
     * [found] — что зовущий уже узнал о стоящей версии, если узнал.
     */
    fun start(
        machineId: String,
        tool: AgentTools.Tool,
        intent: AgentInstall.Intent,
        found: AgentTools.Found?,
    ): Deferred<AgentTools.Updated> {
        val key = Key(machineId, tool.id)
        // The lock makes the check of going and the insertion of a new task one step; a finished
        // Deferred fails isActive and is replaced, so a repeat install after completion starts
        // fresh.
        synchronized(this) {
            going[key]?.takeIf { it.isActive }?.let { return it }

            // The job is published before the coroutine starts, so observers see it at once; any
            // finished report for the same key is overwritten.
            _jobs.update { it + (key to Job(key, intent, AgentInstall.Progress(clock.now()))) }
            // No kept entry here: this is a new install, not a reattachment to a remote task.
            val task = scope.async { work(key, tool, intent, found, kept = null) }
            going[key] = task
            return task
        }
    }

    /** Дождаться результата — он записан в [jobs]. */
    suspend fun run(
        machineId: String,
        tool: AgentTools.Tool,
        intent: AgentInstall.Intent,
        found: AgentTools.Found?,
    ): AgentTools.Updated = start(machineId, tool, intent, found).await()

    fun job(machineId: String, toolId: String): Job? =
        _jobs.value[Key(machineId, toolId)]

    /** Убрать законченный отчет; идущий остаётся. */
    fun forget(key: Key) {
        _jobs.update { jobs ->
            val running = jobs[key]
            // Only a finished report is removed; a missing or still running entry leaves the map
            // unchanged.
            if (running == null || running.running) jobs else jobs - key
        }
    }

    /**
     * Поднять установки, сохранённые в [file], и снова следить за теми,
     * которые ещё не идут.
     */
    fun resume() {
        // Loading first lets the loop see both the file entries and the entries this run already
        // holds, which load does not overwrite.
        load()
        for ((key, was) in kept) {
            // An entry whose tool is no longer listed is skipped but stays in kept, and so it
            // stays in the file.
            val tool = AgentTools.all.firstOrNull { it.id == key.toolId } ?: continue
            synchronized(this) {
                // A key that already has an active install is left alone, so calling resume twice
                // does not start duplicates.
                if (going[key]?.isActive == true) return@synchronized
                _jobs.update { jobs ->
                    jobs + (key to Job(key, was.intent, AgentInstall.Progress(was.startedAt)))
                }
                // Only the stored version survives a restart, so it is rebuilt into a Found with
                // the other fields unknown and installTask set to true.
                val before = was.before?.let { version ->
                    AgentTools.Found(
                        available = true, version = version, path = null,
                        loggedIn = null, authDetail = null,
                        installTask = true,
                    )
                }
                // Passing the Kept entry makes work build a TaskRef from its task id and cursor
                // and follow the existing remote task.
                going[key] = scope.async { work(key, tool, was.intent, before, was) }
            }
        }
    }

    private suspend fun work(
        key: Key,
        tool: AgentTools.Tool,
        intent: AgentInstall.Intent,
        found: AgentTools.Found?,
        kept: Kept?,
    ): AgentTools.Updated {
        // Progress is dropped if the job entry has vanished, rather than recreating it.
        val onProgress: (AgentInstall.Progress) -> Unit = { p ->
            _jobs.update { jobs -> jobs[key]?.let { jobs + (key to it.copy(progress = p)) } ?: jobs }
        }
        // Called when the remote task appears or ends; the job's start time and the earlier
        // version are carried into keep, preferring the version stored before a restart.
        val onTask: (AgentInstall.TaskRef?) -> Unit = { task ->
            val at = _jobs.value[key]?.progress?.startedAt ?: clock.now()
            this.keep(key, task, intent, at, kept?.before ?: found?.version)
        }
        val ref = kept?.let { AgentInstall.TaskRef(it.taskId, it.cursor) }
        val result = try {
            // A local installer is used only for install and reinstall; Update always goes through
            // the remote calls.
            val installer = AgentTools.local(key.machineId, tool)
                ?.takeIf { intent != AgentInstall.Intent.Update }
            val ownCopyChosen = AgentTools.ownCopyChosen(client.accountSettings.value, tool.id)
            if (installer != null) {
                installer.install(tool.id)
            } else if (intent == AgentInstall.Intent.Update) {
                AgentTools.update(
                    AgentInstall.calls(client, key.machineId),
                    tool, found, onProgress, clock, ref, kept?.startedAt, onTask, ownCopyChosen,
                )
            } else {
                val calls = AgentInstall.calls(client, key.machineId)
                // Переустановка поверх выбранной своей копии: выбор снимается
                // на время установки и возвращается, если она не удалась.
                val giveWay = ownCopyChosen && kept == null && intent == AgentInstall.Intent.Reinstall
                if (giveWay) {
                    // A failed reset is logged and the install still goes ahead; cancellation
                    // still propagates.
                    val reset = try {
                        AgentTools.chooseOwnCopy(client, tool.id, false)
                        Unit
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        null
                    }
                    if (reset == null) {
                        AppLog.w("AgentInstalls", "${tool.id}: the choice of the person's own copy was not reset")
                    }
                    // Waits for the computer to report the changed choice; a timeout is only
                    // logged.
                    if (!AgentTools.awaitCopyChoice(calls, tool.id, false, clock)) {
                        AppLog.w(
                            "AgentInstalls",
                            "${tool.id}: the computer did not say it runs ZenmeRex's copy first in time",
                        )
                    }
                }
                val restore: suspend () -> Unit = {
                    if (giveWay) {
                        // NonCancellable lets the restore call finish even when the install
                        // coroutine was cancelled.
                        withContext(NonCancellable) {
                            try {
                                AgentTools.chooseOwnCopy(client, tool.id, true)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (_: Exception) {
                            }
                        }
                    }
                }
                // The choice is restored on a result with ok false and on any thrown error,
                // including cancellation, before that error is rethrown.
                try {
                    AgentTools.install(
                        calls, tool, intent == AgentInstall.Intent.Reinstall, onProgress, clock,
                        found?.installTask, ref, kept?.startedAt, onTask,
                    ).also { if (!it.ok) restore() }
                } catch (e: Throwable) {
                    restore()
                    throw e
                }
            }
        } catch (e: CancellationException) {
            // Cancellation must escape so the coroutine really stops; any other exception becomes
            // a failed result with a readable message.
            throw e
        } catch (e: Exception) {
            AgentTools.Updated(
                ok = false, version = null,
                message = ErrorText.of(e, "Компьютер не ответил"),
            )
        }
        _jobs.update { jobs ->
            val job = jobs[key] ?: Job(key, intent, AgentInstall.Progress(clock.now()))
            jobs + (key to job.copy(result = result))
        }
        return result
    }

    /**
     * Запомнить задачу — или забыть её, если [ref] `null`. Файл пишется,
     * когда задача сменилась или с прошлой записи прошло больше
     * [SAVE_EVERY_MS].
     */
    private fun keep(
        key: Key,
        ref: AgentInstall.TaskRef?,
        intent: AgentInstall.Intent,
        startedAt: Long,
        before: String?,
    ) {
        // The previous entry is read before it is replaced so a change of task id can be detected.
        val prev = kept[key]
        if (ref == null) {
            // Removing an unknown key writes nothing.
            if (kept.remove(key) != null) save()
            return
        }

        kept[key] = Kept(ref.taskId, ref.cursor, intent, startedAt, before)
        // For the same task, cursor moves are written at most once per interval. With a save at
        // 100000 ms, an update at 105000 stays in memory only, while one at 110001 is written. So
        // the file can hold an older cursor than kept does.
        if (prev?.taskId != ref.taskId || clock.now() - savedAt > SAVE_EVERY_MS) save()
    }

    /**
     * Прочитать [kept] из [file]; уже известные ключи не перезаписываются.
     */
    private fun load() {
        synchronized(this) {
            // No file set, a missing file or unparsable JSON leaves kept unchanged without an
            // error.
            val file = file ?: return
            if (!file.exists()) return
            val root = try {
                hJson.parseToJsonElement(file.readText())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            } ?: return
            // Entries without ids or with an unknown intent are skipped; a missing cursor becomes
            // 0 and a missing start time becomes now.
            for (item in root.get("tasks").arr.orEmpty()) {
                val machineId = item.get("machineId").str ?: continue
                val toolId = item.get("toolId").str ?: continue
                val taskId = item.get("taskId").str ?: continue
                val intent = AgentInstall.Intent.entries
                    .firstOrNull { it.wire == item.get("intent").str }
                    ?: continue
                kept.putIfAbsent(
                    Key(machineId, toolId),
                    Kept(
                        taskId = taskId,
                        cursor = item.get("cursor").long ?: 0L,
                        intent = intent,
                        startedAt = item.get("startedAt").long ?: clock.now(),
                        before = item.get("before").str,
                    ),
                )
            }
        }
    }

    /** Когда [kept] последний раз записан в [file]. */
    @Volatile private var savedAt = 0L

    /**
     * Rewrites the whole kept map each time; the lock keeps concurrent saves and loads from
     * interleaving.
     */
    private fun save() {
        synchronized(this) {
            val file = file ?: return
            // The time is recorded before writing, so a failed write also resets the throttling
            // interval.
            savedAt = clock.now()
            val element: JsonElement = jsonOf(
                "v" to 1,
                "tasks" to kept.entries.map { (key, k) ->
                    jsonOf(
                        "machineId" to key.machineId,
                        "toolId" to key.toolId,
                        "taskId" to k.taskId,
                        "cursor" to k.cursor,
                        "intent" to k.intent.wire,
                        "startedAt" to k.startedAt,
                        "before" to k.before,
                    )
                },
            )
            // Write errors are logged, not thrown, so keep and the install callbacks never fail
            // because of the file.
            val write = runCatching {
                file.writeReplacing(hJson.encodeToString(JsonElement.serializer(), element))
            }
            write.exceptionOrNull()?.let {
                AppLog.w("AgentInstalls", "the kept installs were not written to ${file.name}", it)
            }
        }
    }

    /** Копия того, что сейчас лежит в [kept]. */
    internal fun keptNow(): Map<Key, Kept> = HashMap(kept)

    private companion object {
        // The throttling interval in milliseconds for saves that only move a cursor.
        const val SAVE_EVERY_MS = 10_000L
    }

    /**
     * Задача установки на компьютере, которую можно поднять после
     * перезапуска; [before] — версия до установки, если была известна.
     */
    data class Kept(
        val taskId: String,
        val cursor: Long,
        val intent: AgentInstall.Intent,
        val startedAt: Long,
        val before: String?,
    )
}
