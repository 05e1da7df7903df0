package com.zenmerex.app.core.voice

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Speech synthesis on a registered computer over machine RPC, the read-aloud twin of [MachineStt]:
 * the computer takes a text as a job and hands its audio back in pieces that are read by index.
 */
object MachineTts {

    enum class State { Ready, Off, Preparing, NoGpu, Failed, OldNode, Offline }

    data class Voice(val id: String, val name: String, val subtitle: String? = null, val builtin: Boolean = true)

    data class Status(
        val state: State,
        val done: Long = 0,
        val total: Long = 0,
        val error: String? = null,
        /** The last model download was cancelled on the computer. */
        val downloadCancelled: Boolean = false,
        /** The accelerator the voice runs on (a video card's name), null on the processor. */
        val accel: String? = null,
        /** The chosen voice model, and the one speaking while the chosen one is not ready. */
        val model: String? = null,
        val speaking: String? = null,
        val models: List<MachineModels.Model> = emptyList(),
        val voices: List<Voice> = emptyList(),
    )

    /** The video cards the computer offers, the user's choice ("auto" or a card) and the card in use. */
    data class Cards(val list: List<Card>, val choice: String? = null, val inUse: String? = null) {
        data class Card(val description: String, val subtitle: String? = null)
    }

    /** How fast a job speaks: the model, the delay to the first sound and the real-time factor. */
    data class Metrics(val model: String?, val firstMs: Long?, val rtf: Double?)

    /** One piece of audio: mono 16-bit samples at [rate]. */
    class Chunk(val pcm: ShortArray, val rate: Int) {
        val seconds: Double get() = if (rate > 0) pcm.size.toDouble() / rate else 0.0
    }

    /**
     * One read of a job: the pieces from the asked index on, whether the job is complete, how many
     * seconds of sound the computer wants queued ahead, and what went wrong at the end.
     */
    data class Read(
        val chunks: List<Chunk>,
        val done: Boolean,
        val lead: Double = 0.0,
        val error: String? = null,
        val warning: String? = null,
        val metrics: Metrics? = null,
    )

    /** The computer can't take the text now; [state] says why. */
    class TtsUnavailable(val state: State) : Exception("voice is $state")

    const val NODE_VERSION = MachineStt.NODE_VERSION

    private fun double(e: JsonElement?): Double? = (e as? JsonPrimitive)?.doubleOrNull

    fun parse(r: JsonElement): Status = Status(
        state = stateOf(r["state"].str),
        done = r["progress"]["done"].long ?: 0,
        total = r["progress"]["total"].long ?: 0,
        error = r["error"].str,
        downloadCancelled = r["downloadCancelled"].bool == true,
        accel = r["accel"].str,
        model = r["model"].str,
        speaking = r["speaking"].str,
        models = MachineModels.parseModels(r["models"]),
        voices = r["voices"].arr.orEmpty().mapNotNull { v ->
            val id = v["id"].str ?: return@mapNotNull null
            Voice(id, v["name"].str ?: id, v["subtitle"].str, v["builtin"].bool != false)
        },
    )

    /** A missing or unknown state is a node that predates the contract. */
    private fun stateOf(s: String?): State = when (s) {
        "ready" -> State.Ready
        "off" -> State.Off
        "preparing", "downloading", "installing" -> State.Preparing
        "no_gpu" -> State.NoGpu
        "failed" -> State.Failed
        else -> State.OldNode
    }

    /** Never throws except on cancellation: failures come back as OldNode or Offline. */
    private suspend fun call(
        client: HappierClient, machineId: String, method: String, params: JsonElement = jsonOf(),
    ): Status {
        val m = client.machines.value[machineId]
        if (m != null && !m.active) return Status(State.Offline)
        return try {
            parse(client.machineRpc(machineId, method, params, timeoutMs = 15_000))
        } catch (e: RpcException) {
            if (MachineRetry.lacks(e)) Status(State.OldNode) else Status(State.Offline, error = e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Status(State.Offline, error = e.message)
        }
    }

    suspend fun status(client: HappierClient, machineId: String): Status = call(client, machineId, "zenmerex.tts.status")

    suspend fun enable(client: HappierClient, machineId: String): Status = call(client, machineId, "zenmerex.tts.enable")

    suspend fun setModel(client: HappierClient, machineId: String, model: String): Status =
        modelCall(client, machineId, "zenmerex.tts.model.set", MachineModels.pickParams(model))

    /** Set or reset the tuning of a roster model. */
    suspend fun setModelParams(
        client: HappierClient, machineId: String, model: String, values: JsonObject? = null, reset: Boolean = false,
    ): Status = modelCall(client, machineId, "zenmerex.tts.model.params", MachineModels.knobsParams(model, values, reset))

    suspend fun removeModel(client: HappierClient, machineId: String, model: String): Status =
        modelCall(client, machineId, "zenmerex.tts.model.remove", MachineModels.pickParams(model))

    /** Model calls throw instead of returning an offline status. */
    private suspend fun modelCall(client: HappierClient, machineId: String, method: String, params: JsonElement): Status {
        val m = client.machines.value[machineId]
        if (m != null && !m.active) error("Компьютер не на связи")
        val r = try {
            client.machineRpc(machineId, method, params, timeoutMs = 15_000)
        } catch (e: RpcException) {
            error(if (MachineRetry.lacks(e)) "Этот компьютер ещё не умеет выбирать модель — обновите ZenmeRex на нём" else "Нет связи с компьютером")
        }
        if (r["ok"].bool == false) error(r["error"].str ?: "Компьютер не принял выбор")
        return parse(r)
    }

    /**
     * Hands [text] to the computer and returns the job's id; null when the computer answered without
     * one. A computer whose voice is not ready throws [TtsUnavailable] with its state.
     */
    suspend fun speak(
        client: HappierClient, machineId: String, text: String, voiceId: String?,
        readAll: Boolean, seed: Int?, stress: Boolean,
    ): String? {
        val m = client.machines.value[machineId]
        if (m != null && !m.active) throw TtsUnavailable(State.Offline)
        val r = try {
            client.machineRpc(
                machineId, "zenmerex.tts.speak",
                jsonOf(
                    "text" to text,
                    "voice" to voiceId?.takeIf { it != "default" },
                    "readAll" to (if (readAll) true else null),
                    "seed" to seed,
                    "stress" to stress,
                ),
                timeoutMs = 30_000,
            )
        } catch (e: RpcException) {
            if (MachineRetry.lacks(e)) throw TtsUnavailable(State.OldNode)
            if (MachineRetry.notReached(e)) throw TtsUnavailable(State.Offline)
            throw e
        }
        r["jobId"].str?.let { return it }
        // No job: a reported state other than ready says why; without one the caller asks for the status.
        val state = r["state"].str ?: return null
        stateOf(state).takeIf { it != State.Ready }?.let { throw TtsUnavailable(it) }
        return null
    }

    /**
     * The job's pieces from index [from] on. The computer holds the call up to [waitMs] while no new
     * piece is ready; 0 answers at once. Audio comes as base64 little-endian 16-bit mono samples.
     */
    suspend fun read(client: HappierClient, machineId: String, jobId: String, from: Int, waitMs: Long = 5_000): Read {
        val r = client.machineRpc(
            machineId, "zenmerex.tts.read",
            jsonOf("jobId" to jobId, "from" to from, "waitMs" to waitMs),
            timeoutMs = 15_000 + waitMs,
        )
        if (r["ok"].bool == false) error(r["error"].str ?: "компьютер потерял озвучку")
        val chunks = r["chunks"].arr.orEmpty().mapNotNull { c ->
            val bytes = c["pcm"].str?.let(B64::dec) ?: return@mapNotNull null
            val samples = ShortArray(bytes.size / 2)
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
            Chunk(samples, (c["rate"].long ?: 24_000L).toInt())
        }
        val metrics = r["metrics"]?.let { x ->
            Metrics(x["model"].str, x["firstMs"].long, double(x["rtf"]))
        }
        return Read(
            chunks = chunks,
            done = r["done"].bool == true,
            lead = double(r["lead"]) ?: 0.0,
            error = r["error"].str,
            warning = r["warning"].str,
            metrics = metrics,
        )
    }

    /** Stops the job on the computer; a failure is ignored (the job ends there by itself). */
    suspend fun cancel(client: HappierClient, machineId: String, jobId: String) {
        try {
            client.machineRpc(machineId, "zenmerex.tts.cancel", jsonOf("jobId" to jobId), timeoutMs = 5_000)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    /** The video cards the computer could run the voice on, with the user's choice and the card in use. */
    suspend fun cards(client: HappierClient, machineId: String): Cards {
        val r = client.machineRpc(machineId, "zenmerex.tts.cards", jsonOf(), timeoutMs = 15_000)
        val list = r["cards"].arr.orEmpty().mapNotNull { c -> c["description"].str?.let { Cards.Card(it, c["subtitle"].str) } }
        return Cards(list, r["choice"].str, r["inUse"].str)
    }

    /** Runs the voice on [card] ("auto" lets the computer pick); the computer checks the voice again there. */
    suspend fun setCard(client: HappierClient, machineId: String, card: String): Status =
        modelCall(client, machineId, "zenmerex.tts.cards.set", jsonOf("card" to card))

    /** Adds a voice of one's own from a recording [audio] under [name]; the computer answers with the new voice. */
    suspend fun addVoice(client: HappierClient, machineId: String, name: String, audio: ByteArray): Voice {
        val r = client.machineRpc(machineId, "zenmerex.tts.voices.add",
            jsonOf("name" to name, "audio" to B64.enc(audio)), timeoutMs = 120_000)
        if (r["ok"].bool == false) error(r["error"].str ?: "Компьютер не принял голос")
        val v = r["voice"]
        val id = v["id"].str ?: error("Компьютер не принял голос")
        return Voice(id, v["name"].str ?: name, v["subtitle"].str, v["builtin"].bool == true)
    }

    /** Removes a voice of one's own from the computer. */
    suspend fun removeVoice(client: HappierClient, machineId: String, voiceId: String): Status =
        modelCall(client, machineId, "zenmerex.tts.voices.remove", jsonOf("voice" to voiceId))

    /** The seed typed as digits; null for text that is no number. */
    fun seedOf(text: String): Int? = text.trim().toIntOrNull()

    /** Where the voice runs: the video card, or null when the status doesn't say. */
    fun runsOn(status: Status?): String? = status?.accel

    /** The one sentence for every non-ready state. */
    fun message(status: Status, machine: String): String = when (status.state) {
        State.Ready -> ""
        State.Off -> "Озвучка на компьютере «$machine» выключена. Включите её — компьютер один раз скачает модель голоса, и текст будет звучать его голосом."
        State.Preparing ->
            "Компьютер «$machine» готовит голос" +
                (if (status.total > 0) ": ${status.done * 100 / status.total} % (${status.done shr 20} из ${status.total shr 20} МБ)" else "") +
                ". Обычно это несколько минут."
        State.NoGpu -> "На компьютере «$machine» нет подходящей видеокарты для голоса."
        State.Failed -> "Компьютер «$machine» не смог подготовить голос" +
            (status.error?.let { ": ${it.take(160)}" } ?: "") + "."
        State.OldNode -> "Компьютер «$machine» пока не озвучивает текст: ZenmeRex на нём старше $NODE_VERSION. Обновите его кнопкой «Обновить» в настройках ZenmeRex на ПК."
        State.Offline -> "Компьютер «$machine» не на связи. Озвучка работает через него — включите компьютер и ZenmeRex на нём."
    }
}
