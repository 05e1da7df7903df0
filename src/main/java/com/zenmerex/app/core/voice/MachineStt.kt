package com.zenmerex.app.core.voice

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Voice dictation recognised on a registered computer over machine RPC. A node
 * that does not know a method is reported as an old node to update, not as a
 * broken call.
 */
object MachineStt {

    enum class State { Ready, Off, Downloading, Failed, Unsupported, OldNode, Offline }

    data class Status(
        val state: State,
        val done: Long = 0,
        val total: Long = 0,
        val error: String? = null,
        val keepRecordings: Boolean? = null,
        val recordingsDir: String? = null,
        val selectedModel: String? = null,
        val recognisingModel: String? = null,
        val models: List<MachineModels.Model> = emptyList(),
    )

    /** Size of the recognition model the computer downloads, in MB. */
    private const val MODEL_MB = 181

    /** The node version named when the computer is too old. */
    const val NODE_VERSION = "0.2.14-w14"

    /**
     * Any missing or unknown state becomes OldNode. Missing progress fields become 0.
     */
    fun parse(r: JsonElement): Status = Status(
        state = when (r["state"].str) {
            "downloading" -> State.Downloading
            "ready" -> State.Ready
            "failed" -> State.Failed
            "unsupported" -> State.Unsupported
            "off" -> State.Off
            else -> State.OldNode // no state at all = a node that predates the contract
        },
        done = r["progress"]["done"].long ?: 0,
        total = r["progress"]["total"].long ?: 0,
        error = r["error"].str,
        keepRecordings = r["keepRecordings"].bool,
        recordingsDir = r["recordingsDir"].str,
        selectedModel = r["selectedModel"].str,
        recognisingModel = r["recognisingModel"].str,
        models = MachineModels.parseModels(r["models"]),
    )

    /** True when the node does not know the called method. */
    private fun notThere(e: RpcException): Boolean = MachineRetry.lacks(e)

    /**
     * Never throws except on cancellation. RPC and other failures come back as OldNode or Offline
     * statuses.
     */
    private suspend fun call(
        client: HappierClient, machineId: String, method: String,
        params: JsonElement = jsonOf(), timeoutMs: Long = 15_000,
    ): Status {
        val m = client.machines.value[machineId]
        // Only a known machine marked inactive is skipped. An id missing from the map is still
        // called.
        if (m != null && !m.active) return Status(State.Offline)
        return try {
            parse(client.machineRpc(machineId, method, params, timeoutMs = timeoutMs))
        } catch (e: RpcException) {
            if (notThere(e)) Status(State.OldNode) else Status(State.Offline, error = e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Status(State.Offline, error = e.message)
        }
    }

    suspend fun status(client: HappierClient, machineId: String): Status =
        call(client, machineId, "zenmerex.stt.status")

    suspend fun enable(client: HappierClient, machineId: String): Status =
        call(client, machineId, "zenmerex.stt.enable")

    suspend fun keepRecordings(client: HappierClient, machineId: String, on: Boolean): Status =
        call(client, machineId, "zenmerex.stt.keepRecordings", jsonOf("enabled" to on))

    suspend fun setModel(client: HappierClient, machineId: String, model: String): Status =
        modelCall(client, machineId, "zenmerex.stt.model.set", MachineModels.pickParams(model))

    /** Set or reset the tuning of a roster model. */
    suspend fun setModelParams(
        client: HappierClient,
        machineId: String,
        model: String?,
        values: JsonObject? = null,
        reset: Boolean = false,
    ): Status =
        modelCall(client, machineId, "zenmerex.stt.model.params", MachineModels.knobsParams(model, values, reset))

    suspend fun removeModel(client: HappierClient, machineId: String, model: String): Status =
        modelCall(client, machineId, "zenmerex.stt.model.remove", MachineModels.pickParams(model))

    /** Model calls throw instead of returning an offline status. */
    private suspend fun modelCall(
        client: HappierClient, machineId: String, method: String, params: JsonElement,
    ): Status {
        // Unlike call, a known inactive machine or a failed RPC raises an error here. Other
        // exceptions pass through unchanged.
        val m = client.machines.value[machineId]
        if (m != null && !m.active) error("Компьютер не на связи")
        val r = try {
            client.machineRpc(machineId, method, params, timeoutMs = 15_000)
        } catch (e: RpcException) {
            error(if (notThere(e)) "Этот компьютер ещё не умеет выбирать модель — обновите ZenmeRex на нём" else "Нет связи с компьютером")
        }
        // Only an explicit false is a refusal. A reply without "ok" is parsed as a status.
        if (r["ok"].bool == false) error(r["error"].str ?: "Компьютер не принял выбор")
        return parse(r)
    }

    /** The one sentence for every non-ready state. */
    fun message(status: Status, machine: String): String = when (status.state) {
        // Ready has no message, so an empty string means nothing to show.
        State.Ready -> ""
        State.Off -> "Диктовка на компьютере «$machine» выключена. Включите её — компьютер один раз скачает модель распознавания (${MODEL_MB} МБ), и речь будет распознаваться на нём, а не на нашем сервере."
        State.Downloading ->
            "Компьютер «$machine» скачивает модель распознавания" +
                (if (status.total > 0) ": ${status.done * 100 / status.total} % (${status.done shr 20} из ${status.total shr 20} МБ)" else "") +
                ". Обычно это несколько минут."
        // The node's error text is cut to 160 characters.
        State.Failed -> "Компьютер «$machine» не смог скачать модель распознавания" +
            (status.error?.let { ": ${it.take(160)}" } ?: "") + "."
        State.Unsupported -> "На компьютере «$machine» нет распознавания речи: диктовка работает через ZenmeRex на компьютере с Windows."
        State.OldNode -> "Компьютер «$machine» пока не распознаёт речь: на нём раздел «Этот компьютер» старше $NODE_VERSION. Обновите его кнопкой «Обновить» в настройках ZenmeRex на ПК."
        State.Offline -> "Компьютер «$machine» не на связи. Диктовка работает через него — включите компьютер и ZenmeRex на нём."
    }

    /**
     * Recognise one recording on the given machine and return the trimmed text.
     * The recording is compressed to an ADPCM WAV before it is sent.
     */
    suspend fun transcribe(
        client: HappierClient, machineId: String,
        audio: File, language: String?, prompt: String?,
        onlyMe: Boolean = false,
    ): String {
        // Read and compress the recording off the calling thread.
        val adpcm = withContext(Dispatchers.IO) { ImaAdpcm.compress(audio.readBytes()) }
        // The size check comes first so the four-byte header read cannot run past a shorter array.
        if (adpcm.size < 4 || String(adpcm, 0, 4, Charsets.US_ASCII) != "RIFF") {
            // Only a RIFF/WAV recording can be sent to the computer.
            throw SttException("Эта запись сделана для сервера распознавания, компьютер её не примет — запишите заново", false)
        }
        val seconds = ImaAdpcm.seconds(adpcm)
        // The timeout grows with the clip's length and size, capped at five minutes.
        val floor = (seconds * 1500).toLong() + 90_000 + adpcm.size / 16
        // The timeout is 1.5 s per second of audio, plus 90 s, plus 1 ms per 16 bytes sent. A 60 s
        // clip of 200 000 bytes gives 90 000 + 90 000 + 12 500 = 192 500 ms, under the 300 000 ms
        // cap.
        val reply = try {
            client.machineRpc(
                machineId, "zenmerex.stt.transcribe",
                jsonOf(
                    "audio" to B64.enc(adpcm),
                    "format" to "wav",
                    "language" to (language?.takeIf { it.isNotBlank() } ?: "ru").lowercase(),
                    "prompt" to (prompt?.takeIf { it.isNotBlank() }),
                    "onlyMe" to (if (onlyMe) true else null),
                ),
                timeoutMs = minOf(300_000, floor),
            )
        } catch (e: RpcException) {
            throw SttException(
                if (notThere(e)) "Компьютер не принимает диктовку: ZenmeRex на нём старше $NODE_VERSION — обновите его"
                else if (MachineRetry.notReached(e)) "Компьютер сейчас не на связи"
                else "Нет связи с компьютером: ${e.message}",
                retryable = true,
            )
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so cancellation is not turned into a retryable
            // SttException.
            throw e
        } catch (e: Exception) {
            throw SttException("Нет связи с компьютером: ${e.message}", retryable = true)
        }

        // Only an explicit true counts as success. A missing text gives an empty string.
        if (reply["ok"].bool == true) return reply["text"].str.orEmpty().trim()
        // The retryable flag is true for states that may pass on a later attempt: not ready yet, busy,
        // or an unknown error code. It is false for faults in the recording itself.
        throw when (reply["errorCode"].str) {
            "no_model", "not_enabled", "downloading" ->
                SttException("Диктовка на компьютере ещё не готова — проверьте ещё раз", retryable = true)
            "too_long" -> SttException("Запись длиннее 10 минут", retryable = false)
            "empty" -> SttException("Запись пустая", retryable = false)
            "busy" -> SttException("Компьютер распознаёт другую запись, повторите", retryable = true)
            "bad_audio", "bad_request" -> SttException("Компьютер не смог прочитать запись", retryable = false)
            else -> SttException(
                "Ошибка распознавания на компьютере" + (reply["error"].str?.let { ": ${it.take(160)}" } ?: ""),
                retryable = true,
            )
        }
    }
}
