package com.zenmerex.app.core.voice

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Finds the machine a speech job (dictation or read-aloud) should run on, and caches each
 * machine's STT and TTS status.
 */
class SpeechNodeFinder(private val client: com.zenmerex.app.core.sync.HappierClient) {

    /**
     * Each entry pairs the probe time in epoch milliseconds with the answer.
     */
    private val sttStatuses = ConcurrentHashMap<String, Pair<Long, MachineStt.Status>>()
    private val ttsStatuses = ConcurrentHashMap<String, Pair<Long, MachineTts.Status>>()

    /**
     * A cached STT answer is trusted for a minute when the machine is ready or runs an old node,
     * for ten minutes when it is unsupported, and not at all in any other state.
     */
    private fun cachedSttStatus(machineId: String): MachineStt.Status? {
        val (at, status) = sttStatuses[machineId] ?: return null
        val ttl = when (status.state) {
            MachineStt.State.Ready, MachineStt.State.OldNode -> 60_000L
            MachineStt.State.Unsupported -> 600_000L
            else -> 0L
        }
        // With a TTL of 0 the check always fails, so states other than ready, old node and
        // unsupported are stored but never served from the cache.
        return status.takeIf { System.currentTimeMillis() - at < ttl }
    }

    suspend fun sttStatus(machineId: String, fresh: Boolean = false): MachineStt.Status {
        // A fresh request skips the cache but still overwrites the stored answer.
        if (!fresh) cachedSttStatus(machineId)?.let { return it }
        return MachineStt.status(client, machineId)
            .also { sttStatuses[machineId] = System.currentTimeMillis() to it }
    }

    /** Switch transcription on on the machine, then remember the status it answered with. */
    suspend fun enableStt(machineId: String): MachineStt.Status =
        MachineStt.enable(client, machineId)
            .also { sttStatuses[machineId] = System.currentTimeMillis() to it }

    /** Forget a remembered STT answer. */
    fun forgetStt(machineId: String) {
        // The next sttStatus call probes the machine again.
        sttStatuses.remove(machineId)
    }

    suspend fun ttsStatus(machineId: String, fresh: Boolean = false): MachineTts.Status {
        ttsStatuses[machineId]?.let { (at, status) ->
            // A ready machine is trusted for a minute, any other state for 15 seconds.
            val ttl = if (status.state == MachineTts.State.Ready) 60_000L else 15_000L
            // A fresh request falls through to a new probe whose answer replaces the cached one.
            if (!fresh && System.currentTimeMillis() - at < ttl) return status
        }
        return MachineTts.status(client, machineId)
            .also { ttsStatuses[machineId] = System.currentTimeMillis() to it }
    }

    /**
     * Everything each machine could do with this job, and what the operator pinned. The pure
     * [SpeechNodes.pick] decides among these; here we only gather them, probing every machine
     * at once.
     */
    suspend fun pick(
        kind: SpeechNodes.Kind,
        chatMachine: String?,
        fresh: Boolean = false,
    ): SpeechNodes.Pick {
        // 2: ready, 1: could be switched on, 0: neither or the probe failed.
        suspend fun pickable(kind: SpeechNodes.Kind, fresh: Boolean, machineId: String): Int = runCatching {
            if (kind == SpeechNodes.Kind.Voice) when (ttsStatus(machineId, fresh).state) {
                MachineTts.State.Ready -> 2
                MachineTts.State.Off, MachineTts.State.Failed,
                MachineTts.State.Preparing -> 1
                else -> 0
            } else when (sttStatus(machineId, fresh).state) {
                MachineStt.State.Ready -> 2
                MachineStt.State.Off, MachineStt.State.Failed,
                MachineStt.State.Downloading -> 1
                else -> 0
            }
        }.getOrDefault(0)

        val pinned = client.speechNode(kind)
        // Revoked machines are dropped before pinning, the chat shortcut and probing alike.
        val offered = client.machines.value.values.filter { !it.revoked }
        if (pinned != "auto") {
            // A pinned machine is returned without probing, but only if it is offered and active.
            // Otherwise the pin is passed on to SpeechNodes.pick with the probed nodes.
            offered.firstOrNull { it.id == pinned && it.active }?.let { return SpeechNodes.Pick(it.id) }
        } else chatMachine?.let { chat ->
            if (offered.any { it.id == chat && it.active } && pickable(kind, fresh, chat) == 2) {
                return SpeechNodes.Pick(chat)
            }
        }
        val nodes = coroutineScope {
            offered.map { m ->
                async {
                    // Inactive machines are never probed and count as neither ready nor
                    // switchable. A probe that throws is caught in pickable, so one failing
                    // machine cannot cancel the others in this scope.
                    val can = if (!m.active) 0 else pickable(kind, fresh, m.id)
                    // The GPU flag reads the TTS cache that pickable just filled. When that probe
                    // failed, the value may be an older cached answer or null.
                    SpeechNodes.Node(
                        m.id, m.host, online = m.active, ready = can == 2,
                        accel = if (kind == SpeechNodes.Kind.Voice) ttsStatuses[m.id]?.second?.accel
                              else null,
                        canEnable = can == 1,
                    )
                }
            }.awaitAll()
        }
        return SpeechNodes.pick(kind, pinned, chatMachine, nodes)
    }

    /** Where a speech job starts, and the note on how its machine was settled. */
    suspend fun sttRoute(
        server: SttRoute.Server?,
        chatMachine: String?,
        fresh: Boolean = false,
        words: SttWords = SttWords.Dictation,
    ): Pair<SttRoute, String?> {
        val pick = pick(SpeechNodes.Kind.Stt, chatMachine, fresh)
        val machineId = pick.machineId ?: return (
            // No machine was picked: with a note and no server, the note itself is the answer.
            if (pick.note != null && server == null) SttRoute.Unavailable(pick.note)
            else SttRoutes.choose(server, null, null, words)
        ) to pick.note
        // A machine missing from the list still gets a fixed display label.
        val machine = machineId to (client.machines.value[machineId]?.host ?: "компьютер")
        // This status usually comes from the cache pick just filled, unless fresh is set or the
        // state has no TTL.
        return SttRoutes.choose(server, machine, sttStatus(machineId, fresh), words) to pick.note
    }

    companion object {
        /** Transcribe [file] along [route] and strip phantom text from the result. */
        suspend fun recognise(
            client: com.zenmerex.app.core.sync.HappierClient,
            route: SttRoute,
            file: File,
            language: String,
            prompt: String?,
            /** The model to fall back to when the server reports the route's model as unknown. */
            fallbackModel: String? = null,
            /** Passed on as is to transcription on a machine. */
            onlyMe: Boolean = false,
        ): String = SpeechPhantoms.strip(
            text = recogniseRaw(client, route, file, language, prompt, fallbackModel, onlyMe),
            prompt = prompt,
        )

        private suspend fun recogniseRaw(
            client: com.zenmerex.app.core.sync.HappierClient,
            route: SttRoute,
            file: File,
            language: String,
            prompt: String?,
            fallbackModel: String?,
            onlyMe: Boolean,
        ): String = when (route) {
            is SttRoute.Machine -> MachineStt.transcribe(
                client, route.machineId, file, language, prompt, onlyMe,
            )
            is SttRoute.Server -> {
                val cfg = route.config
                try {
                    SttClient.transcribe(cfg.baseUrl, cfg.apiKey, cfg.model, language, file, prompt)
                } catch (e: SttException) {
                    // An unknown model is retried once with the fallback model, if there is a different one.
                    if (e.message?.contains("unknown model", true) == true &&
                        fallbackModel != null && fallbackModel != cfg.model
                    ) SttClient.transcribe(
                        cfg.baseUrl, cfg.apiKey, fallbackModel, language, file, prompt,
                    ) else throw e
                }
            }
            // No usable route: fail right away, not retryable.
            is SttRoute.Unavailable -> throw SttException(route.message, retryable = false)
        }
    }
}
