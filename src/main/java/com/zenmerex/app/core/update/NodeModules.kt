/*
 * Queries and controls a node's downloadable modules over machine RPC, and turns the replies into
 * models and Russian display text. The status, install and cancel calls share one path through
 * call, which checks whether the machine is active, sends the RPC, and hands the JSON to parse.
 * Any exception along that path becomes an Offline or OldNode result instead of being thrown.
 * remove bypasses that path and throws on failure. Module's derived properties decide which
 * actions the UI may offer, and the string helpers format sizes, progress and install details for
 * it.
 */
package com.zenmerex.app.core.update

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.FailureCauses
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException
import kotlinx.serialization.json.JsonElement
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Модули узла: установлено / доступно / идёт скачивание (методы `zenmerex.modules.*`).
 */
object NodeModules {

    /** Версия API модулей. */
    const val API = 1

    /** Состояние модуля на узле. */
    enum class State { Idle, Downloading, Checking, Failed }

    /** Одна скачанная часть модуля (модель, движок и т. п.). */
    data class Part(val id: String, val kind: String, val version: String, val size: Long, val source: String?)

    /**
     * Built by parse; absent numeric fields arrive as 0, absent texts as null.
     */
    data class Module(
        val id: String,
        val title: String,
        val supported: Boolean,
        val installedVersion: String?,
        val installedParts: List<Part>,
        val bytesOnDisk: Long,
        val availableVersion: String?,
        val notes: String?,
        val downloadBytes: Long,
        val updateAvailable: Boolean,
        val compatible: Boolean,
        val minApp: String?,
        val needsGpu: Boolean,
        val state: State,
        val done: Long,
        val total: Long,
        val errorCode: String?,
        val error: String?,
        val freeBytes: Long?,
        // Из ошибки нехватки места: сколько нужно и сколько свободно.
        val needBytes: Long? = null,
        val roomFreeBytes: Long? = null,
        val retryable: Boolean = false,
    ) {
        /** Есть установленная версия или скачанные части. */
        val installed get() = installedVersion != null || installedParts.isNotEmpty()
        /**
         * True whenever the node reports any available version, whether or not the module is
         * installed.
         */
        val inChannel get() = availableVersion != null
        /**
         * Downloading and Checking count as busy and block every action; Idle and Failed do not,
         * so a failed module can be installed again.
         */
        val canInstall get() = supported && compatible && inChannel && !installed &&
            state != State.Downloading && state != State.Checking
        val canUpdate get() = supported && compatible && installed && updateAvailable &&
            state != State.Downloading && state != State.Checking
        /**
         * A module reported with zero bytes on disk cannot be removed even if it has a version.
         */
        val canRemove get() = installed && bytesOnDisk > 0 && state != State.Downloading && state != State.Checking
        /**
         * A download size of 0 is never short; for example, with 500 MB free and 800 MB to
         * download this is true.
         */
        val short get() = freeBytes != null && downloadBytes > 0 && freeBytes < downloadBytes

        /** Причина отказа понятным текстом; для неизвестного кода — сообщение узла как есть. */
        val failure: String? get() {
            // FailureCauses.of decides whether the code is recognised; if it returns null, the
            // node's raw message is returned unchanged.
            val cause = FailureCauses.of(errorCode) ?: return error
            // Structured byte counts take priority over parsing the message; either way, room
            // stays null unless the cause is DiskFull.
            val room = if (cause == FailureCauses.Cause.DiskFull) {
                when {
                    needBytes != null && roomFreeBytes != null ->
                        "нужно ${size(needBytes)}, свободно ${size(roomFreeBytes)}"
                    // Fallback for replies without needBytes/freeBytes: for example, "мало места:
                    // 2 ГБ" yields "2 ГБ".
                    error?.startsWith("мало места: ") == true -> error.removePrefix("мало места: ")
                    else -> null
                }
            } else null
            // Only the hint varies by cause: FileMissing asks the user to press «Обновить», and
            // every other cause asks to download again.
            return FailureCauses.text(
                cause,
                "модуля «$title»",
                if (cause == FailureCauses.Cause.FileMissing) "нажмите «Обновить»" else "скачайте снова",
                "обновлений",
                room,
            )
        }
    }

    /** Исход вызова `zenmerex.modules.*`. */
    sealed interface Status {
        /**
         * channelError is kept apart from the module list, so a channel failure still yields Ok
         * with whatever modules arrived.
         */
        data class Ok(
            val nodeVersion: String?,
            val channelError: String?,
            val modules: List<Module>,
            /** Значение `node.contextRefreshTokens`; null, если узел его не прислал. */
            val contextRefreshTokens: Long? = null,
        ) : Status
        /** Узел ответил ok=false. */
        data class Failed(val error: String) : Status
        /** Узел недоступен или вызов не удался. */
        data class Offline(val error: String? = null) : Status
        /** Узел не знает методов модулей. */
        data object OldNode : Status
    }

    /**
     * A part without an id is dropped; a missing kind defaults to "model", and a missing size
     * defaults to 0.
     */
    private fun part(e: JsonElement): Part? {
        val id = e["id"].str ?: return null
        return Part(id, e["kind"].str ?: "model", e["version"].str.orEmpty(), e["size"].long ?: 0, e["source"].str)
    }

    /** Разбирает ответ `zenmerex.modules.*`. ok=false: отказ узла, а не ошибка связи. */
    fun parse(r: JsonElement): Status {
        // Only an explicit false means refusal; a reply with no "ok" field is parsed as success.
        if (r["ok"].bool == false) {
            val message = r["error"].str ?: r["errorCode"].str ?: "ошибка на компьютере"
            return Status.Failed(message)
        }
        // Entries without an id are skipped. supported and compatible default to true unless
        // explicitly false, while updateAvailable is true only if explicitly true. needsGpu is set
        // by any string under requires.gpu. retryable falls back to the error code being
        // "network-unreachable". Unknown state strings map to Idle.
        val modules = r["modules"].arr.orEmpty().mapNotNull { e ->
            val id = e["id"].str ?: return@mapNotNull null
            Module(
                id = id,
                title = e["title"].str ?: id,
                supported = e["supported"].bool != false,
                installedVersion = e["installed"]["version"].str,
                installedParts = e["installed"]["parts"].arr.orEmpty().mapNotNull(::part),
                bytesOnDisk = e["installed"]["bytesOnDisk"].long ?: 0,
                availableVersion = e["available"]["version"].str,
                notes = e["available"]["notes"].str,
                downloadBytes = e["available"]["downloadBytes"].long ?: 0,
                updateAvailable = e["updateAvailable"].bool == true,
                compatible = e["compatible"].bool != false,
                minApp = e["minApp"].str,
                needsGpu = e["available"]["requires"]["gpu"].str != null,
                state = when (e["state"].str) {
                    "downloading" -> State.Downloading
                    "checking" -> State.Checking
                    "failed" -> State.Failed
                    else -> State.Idle
                },
                done = e["progress"]["done"].long ?: 0,
                total = e["progress"]["total"].long ?: 0,
                errorCode = e["error"]["code"].str,
                error = e["error"]["message"].str,
                freeBytes = e["freeBytes"].long,
                needBytes = e["error"]["needBytes"].long,
                roomFreeBytes = e["error"]["freeBytes"].long,
                retryable = e["error"]["retryable"].bool ?: (e["error"]["code"].str == "network-unreachable"),
            )
        }
        // Positional arguments: node version, channel error, modules, context refresh tokens.
        return Status.Ok(
            r["node"]["versionId"].str,
            r["channel"]["error"].str,
            modules,
            r["node"]["contextRefreshTokens"].long,
        )
    }

    private suspend fun call(
        client: HappierClient, machineId: String, method: String, params: JsonElement,
        timeoutMs: Long = 30_000,
    ): Status {
        // A machine missing from the map is still called; only a known and inactive one
        // short-circuits to Offline without a network round trip.
        val m = client.machines.value[machineId]
        if (m != null && !m.active) return Status.Offline()
        return try {
            parse(client.machineRpc(machineId, method, params, timeoutMs))
        } catch (e: RpcException) {
            // MachineRetry.lacks separates a node without the module methods (OldNode) from any
            // other RPC error (Offline with its message).
            if (MachineRetry.lacks(e)) Status.OldNode else Status.Offline(e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Status.Offline(e.message)
        }
    }

    /** refresh просит узел перепроверить доступные версии. */
    suspend fun status(client: HappierClient, machineId: String, refresh: Boolean = false): Status =
        call(client, machineId, "zenmerex.modules.status", jsonOf("refresh" to refresh), 45_000)

    suspend fun install(client: HappierClient, machineId: String, module: String): Status =
        call(client, machineId, "zenmerex.modules.install", jsonOf("module" to module))

    suspend fun cancel(client: HappierClient, machineId: String, module: String): Status =
        call(client, machineId, "zenmerex.modules.cancel", jsonOf("module" to module))

    /**
     * Убрать скачанное модулем с компьютера и вернуть число освобождённых байт.
     */
    suspend fun remove(client: HappierClient, machineId: String, module: String): Long {
        // Unlike the other calls, this does not go through call, so RPC and transport exceptions
        // reach the caller directly.
        val r = client.machineRpc(machineId, "zenmerex.modules.remove", jsonOf("module" to module), 30_000)
        // Anything other than an explicit true, including a missing field, throws
        // IllegalStateException via error().
        if (r["ok"].bool != true) {
            error(r["error"].str ?: "компьютер не удалил программу")
        }
        // A missing count is reported as 0 freed bytes.
        return r["freedBytes"].long ?: 0
    }

    /** Текст о недоступности модуля на платформе; для Windows и неизвестной платформы — null. */
    fun unavailableOn(platform: String?): String? = when (platform) {
        // A null platform is treated like Windows: no restriction text.
        null -> null
        "win32", "windows" -> null
        "darwin" -> "Недоступно на macOS"
        "linux" -> "Недоступно на Linux"
        else -> "Недоступно на этом компьютере"
    }

    /**
     * Ускоритель движка TTS по именам установленных частей: CUDA, Vulkan или null.
     */
    fun accelOf(mod: Module): String? {
        // Only the "tts" module reports an accelerator.
        if (mod.id != "tts") return null
        // A part counts as an engine either by kind or by an id prefix, so ids like "engine-cuda"
        // match even with another kind.
        val engines = mod.installedParts.filter { it.kind == "engine" || it.id.startsWith("engine") }
        return when {
            // CUDA wins if any engine id mentions it in any case; otherwise, any engine at all is
            // reported as Vulkan.
            engines.any { it.id.contains("cuda", ignoreCase = true) } -> "CUDA"
            engines.isNotEmpty() -> "Vulkan"
            else -> null
        }
    }

    /**
     * Строка «Установлено: …» с версией, ускорителем, размером на диске и источниками частей.
     */
    fun installedLine(mod: Module): String {
        // sourceTitle returns null for "unknown" and for a null source, so both drop out;
        // duplicates collapse, as in "Установлено: 1.0 · CUDA · 2,0 ГБ · Hugging Face".
        val fromWhere = mod.installedParts.mapNotNull { sourceTitle(it.source) }.distinct()
        return "Установлено: ${mod.installedVersion ?: "модели"}" +
            (accelOf(mod)?.let { " · $it" } ?: "") +
            (if (mod.bytesOnDisk > 0) " · ${size(mod.bytesOnDisk)}" else "") +
                (if (fromWhere.isNotEmpty()) " · ${fromWhere.joinToString(", ")}" else "")
    }

    /** «N % · A из B»; null, пока общий размер неизвестен. */
    fun progressLine(mod: Module): String? =
        if (mod.total > 0) "${(mod.done * 100 / mod.total).coerceIn(0, 100)} % · ${size(mod.done)} из ${size(mod.total)}"
        else null

    /** Размер строкой в КБ, МБ или ГБ. */
    fun size(bytes: Long): String = when {
        // The ru locale gives a comma separator: 1610612736 bytes prints "1,5 ГБ". Below 1 MiB,
        // the value rounds up to whole KB: 1500 gives 2 КБ, 1 gives 1 КБ and 0 gives 0 КБ.
        bytes >= 1L shl 30 -> String.format(Locale.forLanguageTag("ru"), "%.1f ГБ", bytes / (1L shl 30).toDouble())
        bytes >= 1L shl 20 -> String.format(Locale.forLanguageTag("ru"), "%.1f МБ", bytes / (1L shl 20).toDouble())
        else -> "${(bytes + 1023) / 1024} КБ"
    }

    /**
     * Новее ли доступная версия вида `X.Y.Z-wN` установленной; при ином формате — false.
     */
    fun nodeNewer(installed: String?, available: String?): Boolean {
        // Exactly four numeric groups are captured, so both lists have four elements and avail[i]
        // is always in range.
        fun parts(v: String?): List<Int>? = Regex("""^(\d+)\.(\d+)\.(\d+)-w(\d+)$""").matchEntire(v ?: return null)
            ?.groupValues?.drop(1)?.map { it.toInt() }
        val inst = parts(installed) ?: return false
        val avail = parts(available) ?: return false
        // Comparison is numeric and ordered major, minor, patch, then the -w number: "1.2.3-w4" vs
        // "1.2.10-w1" stops at 3 vs 10 and returns true.
        inst.forEachIndexed { i, have ->
            val took = avail[i]
            if (took != have) return took > have
        }
        // Reached only when all four numbers are equal, so the same version is never newer.
        return false
    }

    /** Источник части понятным текстом; "unknown" — null. */
    fun sourceTitle(source: String?): String? = when (source) {
        "huggingface" -> "Hugging Face"
        "mirror" -> "наше зеркало"
        "unknown" -> null
        "node" -> "в составе ZenmeRex"
        else -> source
    }
}
