// Stand-in for the relay server (a server that commands other machines): it is not rebuilt. This file is
// the user's computer behind it, and it is no agent. It holds the account's machine key as a real computer
// does (it gets it by an app link the app approves), opens sealed RPC with the app's own Crypto, and answers
// each method from what it holds: a folder it serves, the tools it has set up, terminals, uploads, settings.
package com.zenmerex.stubs.relay

import com.zenmerex.app.core.assistants.AssistantMemoryEngine
import com.zenmerex.app.core.assistants.AssistantSandbox
import com.zenmerex.app.core.assistants.NightLog
import com.zenmerex.app.core.crypto.AccountKeys
import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.ChatHold
import com.zenmerex.app.core.model.MessageSources
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.voice.ImaAdpcm
import java.io.File
import java.net.URLEncoder
import java.nio.file.Files
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One linked computer of one account. */
class Computer(val account: Account, machineKey: ByteArray, val folder: File) {
    val keys = AccountKeys(machineKey)
    val machine: Machine
    /** Data keys of the machine and of each session it runs: target id to key. */
    val dataKeys = mutableMapOf<String, ByteArray>()
    val uploadSecret = Crypto.randomBytes(32)
    val seenCalls = mutableSetOf<String>()
    /** CLI tools set up on it: id to {version, isLoggedIn, method}. */
    val tools = mutableMapOf<String, JsonObject>()
    val tasks = mutableMapOf<String, Pair<List<JsonObject>, JsonObject>>()
    val terminals = mutableMapOf<String, StringBuilder>()
    val uploads = mutableMapOf<String, Pair<JsonObject, java.io.ByteArrayOutputStream>>()
    /** What other methods were told, per method family (`zenmerex.stt`, `zenmerex.memory.area`...). */
    val state = mutableMapOf<String, MutableMap<String, JsonElement>>()

    init {
        val id = "mach_" + randomId(9)
        val dk = Crypto.randomBytes(32)
        dataKeys[id] = dk
        machine = Machine(id, JsonPrimitive(ContentCipher.Aes(dk).encrypt(obj(
            "host" to "standin-computer", "displayName" to "Stand-in computer", "platform" to "linux",
            "homeDir" to folder.path, "happyHomeDir" to folder.path,
        ))), keys.sealDataKey(dk))
    }

    fun cipher(target: String): ContentCipher? = dataKeys[target]?.let { ContentCipher.Aes(it) }
}

class ComputerStandIn(private val relay: Relay) {
    private val store get() = relay.store
    private val computers = mutableMapOf<Account, Computer>()
    /** App links it registered and waits on: its box public key (base64) to its secret. */
    private val waiting = mutableMapOf<String, ByteArray>()

    /** The folder a computer serves: `relay.standin.folder`, else a fresh temporary one. */
    private fun folder(): File = System.getProperty("relay.standin.folder")?.let(::File)
        ?: Files.createTempDirectory("relay-standin-home").toFile()

    /**
     * The app link (`happier://terminal?key=&server=`) a fresh computer shows; once the app approves it, the
     * computer opens the answer, takes the account's machine key and comes online.
     */
    fun linkRequest(): String = synchronized(store) {
        val secret = Crypto.randomBytes(32)
        val publicKey = Crypto.boxPublicKey(secret)
        store.linkRequest(B64.enc(publicKey), true, null)
        waiting[B64.enc(publicKey)] = secret
        "happier://terminal?key=${B64.encUrl(publicKey)}&server=${URLEncoder.encode(relay.baseUrl, "UTF-8")}"
    }

    /** An account holder answered a link: if it is this computer's, it opens `0x00‖machineKey`. */
    fun onLinkAnswered(account: Account, publicKey: String, response: String) {
        val secret = synchronized(store) { waiting.remove(publicKey) } ?: return
        val plain = Crypto.openBoxBundle(B64.dec(response), secret) ?: return
        if (plain.size != 33 || plain[0].toInt() != 0) return
        link(account, plain.copyOfRange(1, 33))
    }

    private fun link(account: Account, machineKey: ByteArray) {
        val c = Computer(account, machineKey, folder())
        synchronized(store) {
            computers[account] = c
            account.machines[c.machine.id] = c.machine
        }
        relay.changed(account, null, obj("t" to "new-machine", "machineId" to c.machine.id))
        newSession(c, c.folder.path)
    }

    private fun newSession(c: Computer, path: String, name: String = File(path).name, flavor: String = "standin"): Session {
        val dk = Crypto.randomBytes(32)
        val now = System.currentTimeMillis()
        val s = Session("ses_" + randomId(9), null, JsonNull, now)
        s.dataEncryptionKey = c.keys.sealDataKey(dk)
        // An agent steered by plan-first (Claude, Codex, this stand-in's own) has no modes; the others publish theirs.
        val modes = obj("currentModeId" to "code", "availableModes" to mapOf("code" to "Code", "ask" to "Ask").map { (id, name) -> obj("id" to id, "name" to name) })
        s.metadata = JsonPrimitive(ContentCipher.Aes(dk).encrypt(JsonObject(obj(
            "path" to path, "host" to "standin-computer", "machineId" to c.machine.id, "name" to name,
            "flavor" to flavor,
            // The models its agent publishes (the ids under the key the app's parseModels reads, an empty name in this tree), with their effort levels.
            "sessionModelsV1" to obj("currentModelId" to "standin", "availableModels" to mapOf("standin" to "Stand-in", "standin-mini" to "Stand-in mini").map { (id, name) -> obj("" to id, "name" to name,
                "modelOptions" to listOf(obj("" to "reasoning_effort", "name" to "thinking", "currentValue" to "medium", "options" to listOf("low", "medium", "high").map { obj("value" to it) }))) }),
        ) + listOfNotNull(("sessionModesV1" to modes).takeIf { flavor !in setOf("standin", "claude", "codex") }))))
        s.machineId = c.machine.id
        synchronized(store) {
            c.dataKeys[s.id] = dk
            c.account.sessions[s.id] = s
        }
        relay.changed(c.account, null, obj("t" to "new-session", "id" to s.id))
        return s
    }

    /** A forked session runs on the same computer under the same key. */
    fun forked(a: Account, from: Session, copy: Session) = synchronized(store) {
        computers[a]?.let { c -> c.dataKeys[from.id]?.let { c.dataKeys[copy.id] = it } }
    }

    /** The machine row was removed: the computer leaves the account. */
    fun unlink(a: Account, m: Machine) = synchronized(store) {
        if (computers[a]?.machine == m) computers.remove(a)
    }

    fun online(a: Account, m: Machine): Boolean = synchronized(store) { computers[a]?.machine == m }

    /** The bot id of [a]'s assistant whose chat is [sid], made as «zenmerex.assistants.bot» makes it: a new group connects it. */
    fun teamBot(a: Account, sid: String?): String? = synchronized(store) {
        val c = computers[a] ?: return null
        val meta = c.cipher(sid ?: return null)?.let { k -> (a.sessions[sid]?.metadata as? JsonPrimitive)?.content?.let(k::decrypt) }
        val dir = File(meta.text("path") ?: return null).takeIf { it.parentFile?.name == "assistants" } ?: return null
        relay.people.bot(a, "${c.machine.id}/${dir.name}", meta.text("name")).text("id")
    }

    /** Puts [name] into the store's catalog on [a]'s computer (the registry it reads stands in this way); a [login] server needs signing in once installed. */
    fun offer(a: Account, name: String, login: Boolean = false) = synchronized(store) {
        computers[a]?.state?.getOrPut("zenmerex.connectors.catalog") { linkedMapOf() }?.set(name, obj("name" to name, "login" to login))
    }

    /** What [a]'s computer keeps of the calls of [family] (`zenmerex.turns` …), by key. */
    fun told(a: Account, family: String): Map<String, JsonElement> = synchronized(store) { computers[a]?.state?.get(family).orEmpty().toMap() }

    /** What the computer's memory learnt (it has no engine of its own): engram [id] of sphere [key] and its records. */
    fun learn(a: Account, key: String, id: String, kind: String, name: String, records: List<String>) = synchronized(store) {
        computers[a]?.state?.getOrPut("zenmerex.memory.engram") { linkedMapOf() }?.set(id, obj("id" to id, "sphere" to key, "kind" to kind, "name" to name, "records" to records))
    }

    /**
     * An account KV write: a node update asked of this computer (`zenmerex.nodeUpdateAsk.v1.<machine>`) is
     * taken at once: the ask is written back with phase "accepted" under the same id; a restart
     * (`zenmerex.nodeRestart.v1.<machine>`) has nothing to restart here and is written back "done".
     */
    fun onKv(a: Account, key: String) = synchronized(store) {
        val c = computers[a] ?: return@synchronized
        val phase = when (key) {
            "zenmerex.nodeUpdateAsk.v1." + c.machine.id -> "accepted"
            "zenmerex.nodeRestart.v1." + c.machine.id -> "done"
            else -> return@synchronized
        }
        val (value, version) = a.kv[key] ?: return@synchronized
        val ask = runCatching { kotlinx.serialization.json.Json.parseToJsonElement(B64.dec(value).decodeToString()) as JsonObject }
            .getOrNull() ?: return@synchronized
        if (ask["phase"] != null) return@synchronized
        a.kv[key] = B64.enc(JsonObject(ask + ("phase" to JsonPrimitive(phase))).toString().encodeToByteArray()) to version + 1
    }

    fun sealTo(plain: ByteArray, publicKeyB64: String): String = B64.enc(Crypto.sealBoxBundle(plain, B64.dec(publicKeyB64)))

    /**
     * The agent takes a queued message: it leaves the queue as the user's row, then the agent's reply row
     * follows, each pushed as `new-message`.
     */
    fun onPending(a: Account, s: Session, localId: String) {
        val c = synchronized(store) { computers[a] } ?: return
        val cipher = c.cipher(s.id)
        val item = synchronized(store) {
            val i = s.pending.indexOfFirst { it.text("localId") == localId }
            if (i < 0) return
            // Delivered: it leaves the queue and becomes a row of the chat.
            s.pending.removeAt(i)
        }
        val content = item["content"] ?: return
        val body = when (content.text("t")) {
            "encrypted" -> cipher?.decrypt(content.text("c") ?: return) as? JsonObject
            else -> content.at("v") as? JsonObject
        } ?: return
        val user = store.addMessage(a, s.id, content, localId)
        relay.changed(a, null, obj("t" to "new-message", "sid" to s.id, "message" to user.toJson()))
        relay.changed(a, null, obj("t" to "pending-changed", "sid" to s.id))
        val text = body.at("content").text("text") ?: ""
        fun activity(thinking: Boolean) = relay.sockets.send(a, "ephemeral",
            obj("type" to "activity", "id" to s.id, "active" to true, "activeAt" to System.currentTimeMillis(), "thinking" to thinking))
        activity(true)
        // The agent thinks a moment before its answer, as a real one does: clients see the turn start, then end.
        Thread.sleep(THINK_MS)
        val reply = obj("role" to "agent", "content" to obj("type" to "text", "text" to replyTo(text)),
            "meta" to obj("sentFrom" to "standin"))
        val sealed = if (cipher != null) obj("t" to "encrypted", "c" to cipher.encrypt(reply)) else obj("t" to "plain", "v" to reply)
        val answer = store.addMessage(a, s.id, sealed, null)
        relay.changed(a, null, obj("t" to "new-message", "sid" to s.id, "message" to answer.toJson()))
        activity(false)
    }

    /**
     * An automation's run on this computer: its sealed job (prompt, agent, folder) opens with the account's key, and
     * the prompt goes as the run's message into the automation's chat (a new one in the job's folder when it names
     * none held here), where the agent takes it as it takes a queued one; the run ends succeeded with that chat, or
     * failed when the job does not open. Null when the automation names another machine or this one is away.
     */
    fun runAutomation(a: Account, automation: JsonObject, run: JsonObject): JsonObject? {
        val c = synchronized(store) { computers[a] }?.takeIf { it.machine.id == automation.text("machineId") } ?: return null
        val started = JsonObject(run + ("startedAt" to json(System.currentTimeMillis())))
        fun ended(vararg how: Pair<String, Any?>) = JsonObject(started + obj("finishedAt" to System.currentTimeMillis(), *how))
        val job = automation.text("template")?.let { AccountScoped.open(it, c.keys.machineKey, AccountScoped.KIND_AUTOMATION_TEMPLATE) }
            ?: return ended("status" to "failed", "errorCode" to "template_unreadable", "errorMessage" to "задание не открылось на компьютере")
        val s = synchronized(store) { a.sessions[automation.text("existingSessionId") ?: ""]?.takeIf { c.cipher(it.id) != null } }
            ?: newSession(c, job.text("directory") ?: c.folder.path, flavor = job.text("agent") ?: "standin")
        // Its message carries the run's local id and names the automation, as the app reads a message's source.
        val localId = "automation:run:" + run.text("id")
        val message = obj("role" to "user", "content" to obj("type" to "text", "text" to job.text("prompt")),
            "meta" to obj(MessageSources.META to obj("kind" to "automation", "name" to automation.text("name"))))
        synchronized(store) { s.pending += obj("localId" to localId, "content" to obj("t" to "encrypted", "c" to c.cipher(s.id)!!.encrypt(message))) }
        onPending(a, s, localId)
        return ended("status" to "succeeded", "sessionId" to s.id)
    }

    /** The stand-in agent's answer: what it got, counted. */
    private fun replyTo(text: String): String {
        val words = text.split(Regex("\\s+")).count { it.isNotBlank() }
        return "Получил: «$text» ($words ${if (words == 1) "слово" else "слов"})"
    }

    /**
     * `rpc-call` for [target] (a machine or session of this account's computer): opens the v2 envelope,
     * checks method, clock and replay, answers sealed. Null when no computer holds the target.
     */
    fun call(a: Account, target: String, method: String, params: JsonElement): JsonElement? {
        val c = synchronized(store) { computers[a] } ?: return null
        val cipher = c.cipher(target) ?: return null
        if (params.num("v") != 2L) {
            return obj("ok" to true, "result" to cipher.encrypt(obj("error" to "Invalid RPC params")))
        }
        val req = cipher.decrypt(params.text("sealed") ?: "") as? JsonObject
        if (req == null || req.text("k") != "req" || req.text("m") != method) {
            return obj("ok" to true, "result" to obj("error" to "Request does not match", "errorCode" to "RPC_UPDATE_REQUIRED"))
        }
        val now = System.currentTimeMillis()
        if (kotlin.math.abs((req.num("t") ?: 0L) - now) > 10 * 60_000L) {
            return obj("ok" to true, "result" to obj("error" to "Clock skew", "errorCode" to "RPC_REQUEST_CLOCK_SKEW", "now" to now))
        }
        val callId = req.text("c") ?: ""
        val fresh = synchronized(store) { c.seenCalls.add(callId) }
        if (!fresh) return obj("ok" to true, "result" to obj("error" to "Replayed", "errorCode" to "RPC_REQUEST_REPLAYED"))
        // This device takes a session's control: the computer's terminal no longer steers it.
        if (method == "zenmerex.control.take") synchronized(store) { c.account.sessions[target]?.run { (agentState as? JsonObject)?.let { agentState = JsonObject(it + ("controlledByUser" to json(false))); agentStateVersion++ } } }
        val result = try {
            synchronized(c) { answer(c, method, req.at("p") ?: JsonNull) }
        } catch (r: Refusal) {
            return obj("ok" to true, "result" to obj("error" to r.error, "errorCode" to r.error))
        }
        return obj("ok" to true, "result" to cipher.encrypt(obj("v" to 2, "k" to "res", "c" to callId, "r" to result)))
    }

    /** What the computer answers to [method], computed from [p] and what it holds. */
    private fun answer(c: Computer, method: String, p: JsonElement): JsonElement = when {
        method.startsWith("fs.") -> ServedFolder(c.folder).call(method.removePrefix("fs."), p)
        method == "bash" -> shell(c, p)
        // The agent of a session takes a permission answer: the request leaves its state for completedRequests, as decided.
        method == "permission" -> synchronized(store) {
            val id = p.text("id") ?: throw Refusal(400, "missing-id")
            // A state sealed with the session's key is not read here: the answer is only remembered.
            val s = c.account.sessions.values.firstOrNull { it.agentState.at("requests").at(id) != null } ?: return@synchronized remembered(c, method, p)
            val state = s.agentState as JsonObject
            val asked = state.at("requests") as JsonObject
            val done = JsonObject(asked[id] as JsonObject + ("status" to json(if (p.flag("approved") == true) "approved" else "denied")))
            s.agentState = JsonObject(state + ("requests" to JsonObject(asked - id)) +
                ("completedRequests" to JsonObject((state.at("completedRequests") as? JsonObject).orEmpty() + (id to done))))
            s.agentStateVersion++
            obj("ok" to true)
        }
        method == "capabilities.detect" && p.flag("models") == true -> obj("models" to obj("availableModels" to
            // The model's id goes under the key the app's parseModels reads (an empty name in this tree).
            c.tools.keys.filter { it == p.text("agent") }.map { obj("" to "$it-standin", "name" to "$it (stand-in)") }))
        // A hold the owner decides: allowed as decided (also under the key the app's answerOf reads, an empty
        // name in this tree), and remembered like other family writes.
        method == "zenmerex.peerHold.decide" -> JsonObject(remembered(c, method, p) as JsonObject +
            listOf("allowed", "").associateWith { json(p.text("decision") == "approve") }).also { holdDecided(c, p) }
        method == "zenmerex.assistants.bot" -> obj("person" to synchronized(store) {
            relay.people.bot(c.account, p.text("key") ?: throw Refusal(400, "missing-key"), p.text("name"))
        })
        method == "zenmerex.games.turn" -> ComputerGames.turn(relay, c, p)
        method == NightLog.SLEEP_RPC -> slept(c, p)
        // The cage of a chat it runs: each assistant's own chat runs in one here (the trial mode), ready as the chat
        // is; the family keeps what its writes sent, as others do. A chat it does not run has no cage.
        method == AssistantSandbox.STATUS_RPC -> synchronized(store) { c.account.sessions[p.text("sessionId")]?.takeIf { it.machineId == c.machine.id } }
            ?.let { JsonObject(remembered(c, method, p) as JsonObject + ("status" to obj("mode" to "trial", "state" to "ready", "ownChat" to "cage"))) }
            ?: obj("ok" to false, "error" to "no such chat")
        method == "zenmerex.memory.status" || method == "zenmerex.memory.enable" -> {
            val held = c.state.getOrPut("zenmerex.memory") { linkedMapOf() }
            if (method.endsWith("enable")) held["enabled"] = json(true)
            val mine = synchronized(store) { c.account.sessions.values.filter { it.machineId == c.machine.id } }
            obj("enabled" to (held["enabled"] != null), "mode" to "standin", "chats" to mine.size,
                "pieces" to mine.sumOf { it.messages.size }, "vectors" to 0)
        }
        method == "zenmerex.agents.hold" -> {
            val held = c.state.getOrPut("zenmerex.agents.hold") { linkedMapOf() }
            val ids = p.list("sessions").mapNotNull { (it as? JsonPrimitive)?.content }.ifEmpty {
                synchronized(store) { c.account.sessions.values.filter { it.machineId == c.machine.id }.map { it.id } }
            }
            ids.forEach { if (p.text("action") == "release") held.remove(it) else held[it] = json(p.text("action") ?: "hold") }
            // Each chat carries its hold in its metadata (ChatHold.META), as the app reads it: stopped, or paused.
            ids.forEach { sid -> holdMark(c, sid, held[sid]?.let { obj("v" to 1, "kind" to if (p.text("action") == "stop") "stop" else "pause",
                "at" to System.currentTimeMillis(), "by" to ChatHold.OWNER, "until" to p.num("until")) }) }
            obj("chats" to held.map { (sid, action) -> obj("sessionId" to sid, "action" to action, "until" to p.num("until")) })
        }
        // No speech recognition on this computer: it says so, as a computer without it does.
        method.startsWith("zenmerex.stt.") -> obj("state" to "unsupported", "error" to "no speech recognition on this computer")
        // No speech engine here either (a device, not rebuilt): its voice speaks silence, a tenth of a second a letter
        // of the text; the job is kept under its verb, as other family writes are, and read back in one piece.
        method == "zenmerex.tts.speak" -> JsonObject(remembered(c, method, p) as JsonObject + ("jobId" to json("speak")))
        method == "zenmerex.tts.read" -> obj("done" to true, "chunks" to listOf(obj("rate" to 24_000, "pcm" to B64.enc(
            ByteArray(4_800 * (c.state["zenmerex.tts"]?.get(p.text("jobId") ?: "").text("text")?.length ?: 0))))).drop((p.num("from") ?: 0L).toInt()))
        method == "daemon.directSessions.list" -> directList(c, p)
        method == "daemon.directSessions.adopt" -> {
            val sid = p.text("remoteSessionId")
            val known = synchronized(store) { c.account.sessions[sid]?.takeIf { it.machineId == c.machine.id } }
            obj("sessionId" to (known ?: newSession(c, p.text("path") ?: c.folder.path)).id)
        }
        method == "daemon.directSessions.take" -> obj("status" to "taken")
        // A new chat: a session of the agent asked for, in the folder given, else the computer's own.
        method == "spawn-happy-session" -> obj("sessionId" to newSession(c, p.text("directory") ?: c.folder.path, flavor = p.text("agent") ?: "standin").id)
        // An assistant is a folder under ZenmeRex/assistants/<slug> holding what it is about, and a session there.
        method == "zenmerex.assistants.create" -> {
            val name = p.text("name")?.takeIf { it.isNotBlank() } ?: throw Refusal(400, "missing-name")
            val slug = name.lowercase().replace(Regex("[^a-z0-9а-яё]+"), "-").trim('-').ifEmpty { randomId(4).lowercase() }
            val dir = File(c.folder, "ZenmeRex/assistants/$slug").apply { mkdirs() }
            File(dir, "ABOUT.md").writeText(listOfNotNull(name, p.text("about")).joinToString("\n\n"))
            obj("sessionId" to newSession(c, dir.path, name, p.text("agent") ?: "standin").id, "slug" to slug)
        }
        method == "zenmerex.assistants.describe" -> {
            val dir = File(c.folder, "ZenmeRex/assistants/" + File(p.text("key")?.substringAfter('/') ?: "").name)
            if (!dir.isDirectory) obj("ok" to false, "error" to "no such assistant")
            else obj("ok" to true).also { File(dir, "DESCRIPTION.md").writeText(p.text("description") ?: "") }
        }
        method == "capabilities.detect" -> obj("results" to p.list("requests").associate { r ->
            val id = r.text("id") ?: ""
            id to detect(c, id)
        })
        method == "capabilities.invoke" || method == "tool.systemTasks" -> systemTask(c,
            if (method == "tool.systemTasks") p.text("method") ?: "start" else p.text("method") ?: "",
            if (method == "tool.systemTasks") p else p.at("params") ?: JsonNull)
        method.startsWith("daemon.terminal.") -> terminal(c, method.removePrefix("daemon.terminal."), p)
        // A loopback sign-in address is opened on the computer: fetched from there, as a browser would.
        method == "zenmerex.loopback.open" -> runCatching { java.net.URL(p.text("url")).openStream().close() }
            .fold({ obj("ok" to true) }, { obj("ok" to false, "error" to "$it") })
        method.startsWith("daemon.bulkTransfer.upload.") -> upload(c, method.substringAfterLast('.'), p)
        method == "daemon.directSessions.transcript.page" -> transcript(c, p)
        method == "resume-session" -> obj("ok" to true, "sessionId" to synchronized(store) {
            c.account.sessions[p.text("sessionId")]?.also { it.active = true }?.id
        })
        method == "abort" -> obj("ok" to true, "aborted" to true)
        method == "zenmerex.files.project" -> {
            val root = p.text("root")?.let(::File)?.takeIf { it.isAbsolute } ?: File(c.folder, p.text("root") ?: "")
            obj("files" to root.walkTopDown().filter { it.isFile }.take((p.num("limit") ?: 2000L).toInt())
                .map { it.relativeTo(root).path }.toList())
        }
        method == "zenmerex.logs.tail" -> {
            val f = p.text("path")?.let(::File)?.takeIf { it.isAbsolute && it.path.startsWith(c.folder.path) } ?: File(c.folder, p.text("path") ?: "")
            obj("text" to if (f.isFile) f.readLines().takeLast((p.num("lines") ?: 400L).toInt()).joinToString("\n") else "")
        }
        method == "zenmerex.diagnostics" -> obj("ok" to true, "host" to "standin-computer", "platform" to "linux",
            "folder" to c.folder.path, "tools" to c.tools.keys.toList(), "machineId" to c.machine.id,
            "sessions" to synchronized(store) { c.account.sessions.values.count { it.machineId == c.machine.id } })
        method.startsWith("zenmerex.modules.") -> modules(c, method.removePrefix("zenmerex.modules."), p)
        method.startsWith("zenmerex.voices.") -> voices(c, method.removePrefix("zenmerex.voices."), p)
        method.startsWith("zenmerex.connectors.") -> connectors(c, method.removePrefix("zenmerex.connectors."), p)
        method.startsWith("zenmerex.talk.") -> talk(c, method.removePrefix("zenmerex.talk."), p)
        else -> (if (method.startsWith("zenmerex.memory.")) ComputerMemory.answer(c, method.removePrefix("zenmerex.memory."), p) else null) ?: remembered(c, method, p)
    }

    /** Sets (or, with no [mark], clears) the hold mark in the metadata of [sid], a chat of this computer, and tells the app. */
    private fun holdMark(c: Computer, sid: String, mark: JsonObject?) {
        val s = synchronized(store) { c.account.sessions[sid] } ?: return
        val k = c.cipher(s.id) ?: return
        synchronized(store) {
            val meta = (s.metadata as? JsonPrimitive)?.content?.let(k::decrypt) as? JsonObject ?: return
            s.metadata = JsonPrimitive(k.encrypt(JsonObject(if (mark == null) meta - ChatHold.META else meta + (ChatHold.META to mark))))
            s.metadataVersion++
        }
        relay.changed(c.account, null, obj("t" to "update-session", "id" to s.id))
    }

    /**
     * A sleep asked now: only «Память 2.0» sleeps on request. No memory engine here, so nothing is sorted: the
     * night goes into the chat's log (NightLog.KEY) with nothing added, and the app is told.
     */
    private fun slept(c: Computer, p: JsonElement): JsonElement {
        val s = synchronized(store) { c.account.sessions[p.text("sessionId")] } ?: return obj("ok" to false, "error" to "not_found")
        val k = c.cipher(s.id) ?: return obj("ok" to false, "error" to "not_here")
        synchronized(store) {
            val meta = (s.metadata as? JsonPrimitive)?.content?.let(k::decrypt) as? JsonObject ?: return obj("ok" to false, "error" to "unavailable")
            val v2 = AssistantMemoryEngine.Engine.V2.id
            if (meta.at(AssistantMemoryEngine.META_KEY).text("engine") != v2) return obj("ok" to false, "error" to "not_v2")
            val night = obj("id" to "night-" + randomId(6), "at" to System.currentTimeMillis(), "kind" to "sleep", "outcome" to "done",
                "memory" to v2, "facts" to obj("added" to 0, "changed" to 0, "stale" to 0))
            s.metadata = JsonPrimitive(k.encrypt(JsonObject(meta + (NightLog.KEY to obj("log" to meta.at(NightLog.KEY).list("log") + night)))))
            s.metadataVersion++
        }
        relay.changed(c.account, null, obj("t" to "update-session", "id" to s.id))
        return obj("ok" to true, "state" to "started")
    }

    /** A held message decided: its hold in the session's agent state carries the decision, and the app is told. */
    private fun holdDecided(c: Computer, p: JsonElement) {
        val key = PeerHolds.STATE
        val touched = synchronized(store) {
            c.account.sessions.values.filter { s ->
                val state = s.agentState as? JsonObject ?: return@filter false
                val pending = state.at(key).at("pending") as? JsonArray ?: return@filter false
                if (pending.none { it.text("key") == p.text("key") }) return@filter false
                val decided = pending.map { h -> if (h.text("key") == p.text("key")) JsonObject(h as JsonObject + ("decision" to json(p.text("decision")))) else h }
                s.agentState = JsonObject(state + (key to JsonObject(state.at(key) as JsonObject + ("pending" to JsonArray(decided)))))
                s.agentStateVersion++
                true
            }
        }
        touched.forEach { relay.changed(c.account, null, obj("t" to "update-session", "id" to it.id)) }
    }

    /** `bash`: the command runs for real in `cwd` when that lies in the served folder, else in the folder itself. */
    private fun shell(c: Computer, p: JsonElement): JsonElement {
        val dir = p.text("cwd")?.let(::File)?.takeIf { it.isDirectory && it.canonicalPath.startsWith(c.folder.canonicalPath) } ?: c.folder
        val out = File.createTempFile("bash", ".out")
        val err = File.createTempFile("bash", ".err")
        val run = ProcessBuilder("bash", "-c", p.text("command") ?: "").directory(dir).redirectOutput(out).redirectError(err).start()
        val done = run.waitFor(p.num("timeout") ?: 60_000L, java.util.concurrent.TimeUnit.MILLISECONDS)
        if (!done) run.destroyForcibly()
        return obj("exitCode" to if (done) run.exitValue() else -1, "stdout" to out.readText(), "stderr" to err.readText())
            .also { out.delete(); err.delete() }
    }

    /** The agent sessions this computer runs, newest first, as its own (`direct`) sessions; `query` filters titles. */
    private fun directList(c: Computer, p: JsonElement): JsonElement {
        val q = p.text("query")?.lowercase()
        val all = synchronized(store) { c.account.sessions.values.filter { it.machineId == c.machine.id }.sortedByDescending { it.updatedAt } }
            .map { s -> s to (c.cipher(s.id)?.let { k -> (s.metadata as? JsonPrimitive)?.content?.let(k::decrypt) } ?: JsonNull) }
            .filter { (_, meta) -> q == null || q in (meta.text("name") ?: "").lowercase() }
        val from = p.text("cursor")?.toIntOrNull() ?: 0
        val page = all.drop(from).take((p.num("limit") ?: 50L).toInt())
        return obj("sessions" to page.map { (s, meta) ->
            obj("providerId" to (p.text("providerId") ?: "standin"), "remoteSessionId" to s.id, "title" to meta.text("name"),
                "updatedAt" to s.updatedAt, "directory" to meta.text("path"), "path" to meta.text("path"))
        }, "nextCursor" to if (from + page.size < all.size) (from + page.size).toString() else null)
    }

    /** `capabilities.detect` entries: the system task kinds, and each CLI tool as it is set up here. */
    private fun detect(c: Computer, id: String): JsonElement = when {
        id == "tool.systemTasks" -> obj("ok" to true, "data" to obj("kinds" to TASK_KINDS))
        id.startsWith("cli.") -> {
            val tool = c.tools[id.removePrefix("cli.")]
            obj("ok" to true, "data" to if (tool == null) obj("available" to false) else obj(
                "available" to true, "version" to tool.text("version"),
                "resolvedPath" to File(c.folder, ".local/bin/" + id.removePrefix("cli.")).path,
                "isLoggedIn" to (tool.flag("isLoggedIn") == true),
                "authStatus" to if (tool.flag("isLoggedIn") == true) obj("method" to tool.text("method")) else obj("reason" to "not-logged-in"),
                "updateSupported" to true,
            ))
        }
        else -> obj("ok" to false, "error" to obj("message" to "Unknown capability $id"))
    }

    /**
     * `tool.systemTasks`: a task runs at once on the stand-in; its steps are events read by `poll`, then the
     * outcome. install/update sets the tool up, login marks it signed in, doctor reports what is set up.
     */
    private fun systemTask(c: Computer, method: String, p: JsonElement): JsonElement {
        when (method) {
            "start" -> {
                val spec = p.at("spec")
                val kind = spec.text("kind") ?: throw Refusal(400, "missing-kind")
                if (kind !in TASK_KINDS) return obj("ok" to false, "error" to obj("message" to "Unknown task kind $kind"))
                val params = spec.at("params")
                val providerId = params.text("providerId") ?: ""
                val taskId = "task_" + randomId(6)
                val events = mutableListOf(obj("type" to "step", "stepId" to "plan"))
                val outcome: JsonObject = when (kind) {
                    "provider.cli.install.v1" -> {
                        val had = c.tools[providerId]
                        val version = had?.text("version")?.let { v -> v.substringBeforeLast('.') + "." + ((v.substringAfterLast('.').toIntOrNull() ?: 0) + 1) } ?: "1.0.0"
                        c.tools[providerId] = obj("version" to version, "isLoggedIn" to (had?.flag("isLoggedIn") == true), "method" to had?.text("method"))
                        events += obj("type" to "step", "stepId" to "package")
                        events += obj("type" to "log", "message" to "installed $providerId $version")
                        obj("ok" to true, "data" to obj("version" to version,
                            "outcome" to if (had == null) "installed" else if (params.text("intent") == "update") "updated" else "reinstalled"))
                    }
                    "provider.cli.login.v1" -> {
                        val tool = c.tools[providerId]
                        if (tool == null) obj("ok" to false, "error" to obj("code" to "not-installed", "message" to "$providerId is not installed"))
                        else {
                            c.tools[providerId] = JsonObject(tool + mapOf("isLoggedIn" to json(true), "method" to json(params.text("method") ?: "oauth")))
                            events += obj("type" to "log", "message" to "signed in to $providerId")
                            obj("ok" to true, "data" to obj("outcome" to "logged-in", "version" to tool.text("version")))
                        }
                    }
                    else -> doctor(c)
                }
                c.tasks[taskId] = events to outcome
                return obj("ok" to true, "result" to obj("taskId" to taskId))
            }
            "poll" -> {
                val (events, outcome) = c.tasks[p.text("taskId")]
                    ?: return obj("ok" to false, "error" to obj("message" to "Unknown system task"))
                val from = (p.num("cursor") ?: 0L).toInt().coerceIn(0, events.size)
                return obj("ok" to true, "result" to obj("events" to events.drop(from), "nextCursor" to events.size, "result" to outcome))
            }
            "cancel" -> return obj("ok" to (c.tasks.remove(p.text("taskId")) != null))
            else -> return obj("ok" to false, "error" to obj("message" to "Unknown method $method"))
        }
    }

    /** `machine.doctor.v1`: what this host really has: free space where it serves its folder, its clock, its CPUs. */
    private fun doctor(c: Computer): JsonObject {
        val free = c.folder.usableSpace
        return obj("ok" to true, "data" to obj("checkedAt" to System.currentTimeMillis(), "platform" to "linux", "findings" to listOf(
            obj("id" to "disk", "status" to if (free < 1L shl 30) "problem" else "ok",
                "data" to obj("volumes" to listOf(obj("path" to c.folder.path, "freeBytes" to free)))),
            obj("id" to "clock", "status" to "ok", "data" to obj("skewMs" to 0)),
            obj("id" to "cpu", "status" to "info", "data" to obj("cores" to Runtime.getRuntime().availableProcessors())),
        )))
    }

    /** Terminals: a line echo, no shell; what is typed comes back as output, `exit` ends it. */
    private fun terminal(c: Computer, verb: String, p: JsonElement): JsonElement {
        val id = p.text("terminalId")
        return when (verb) {
            "ensure" -> {
                val key = p.text("terminalKey") ?: randomId(6)
                val reused = key in c.terminals
                c.terminals.getOrPut(key) { StringBuilder("stand-in terminal in ${p.text("cwd") ?: c.folder.path}\r\n$ ") }
                obj("ok" to true, "terminalId" to key, "reused" to reused)
            }
            "input" -> {
                val out = c.terminals[id] ?: return obj("ok" to false, "errorCode" to "terminal_not_found")
                val data = p.text("data") ?: ""
                out.append(data.replace("\r", "\r\n"))
                if ('\r' in data || '\n' in data) out.append("$ ")
                obj("ok" to true)
            }
            "resize" -> obj("ok" to (id in c.terminals), "cols" to p.num("cols"), "rows" to p.num("rows"))
            "stream.read" -> {
                val out = c.terminals[id] ?: return obj("ok" to false, "errorCode" to "terminal_not_found")
                val from = (p.num("cursor") ?: 0L).toInt().coerceIn(0, out.length)
                val done = out.contains("exit\r\n")
                val events = mutableListOf<JsonObject>()
                if (from < out.length) events += obj("t" to "data", "data" to out.substring(from))
                // Like the daemon, it reports each address that its new output prints.
                Regex("https?://\\S+").findAll(out.substring(from)).forEach { events += obj("t" to "url", "url" to it.value) }
                if (done && from >= out.length) events += obj("t" to "exit", "exitCode" to 0)
                obj("ok" to true, "events" to events, "nextCursor" to out.length, "done" to (done && from >= out.length))
            }
            "close" -> obj("ok" to (c.terminals.remove(id) != null))
            else -> throw Refusal(404, "RPC_METHOD_NOT_FOUND")
        }
    }

    /** Attachment uploads: each chunk is opened with the computer's upload key and written into the folder. */
    private fun upload(c: Computer, verb: String, p: JsonElement): JsonElement {
        return when (verb) {
            "init" -> {
                val id = "up_" + randomId(6)
                c.uploads[id] = (p as? JsonObject ?: obj()) to java.io.ByteArrayOutputStream()
                obj("success" to true, "uploadId" to id, "chunkSizeBytes" to 262_144,
                    "recipientPublicKeyBase64" to B64.enc(Crypto.boxPublicKey(c.uploadSecret)))
            }
            "chunk" -> {
                val id = p.text("uploadId") ?: ""
                val (_, bytes) = c.uploads[id] ?: return obj("success" to false, "error" to "Unknown upload")
                val dk = Crypto.openDataKeyEnvelope(B64.dec(p.text("encryptedDataKeyEnvelopeBase64") ?: ""), c.uploadSecret)
                    ?: return obj("success" to false, "error" to "Envelope does not open")
                val sealed = B64.dec(p.text("payloadBase64") ?: "")
                val plain = Crypto.aesGcmDecrypt(dk, sealed.copyOfRange(1, sealed.size), "0:$id:${p.num("index")}".encodeToByteArray())
                    ?: return obj("success" to false, "error" to "Chunk does not open")
                bytes.write(plain)
                obj("success" to true)
            }
            "finalize" -> {
                val (spec, bytes) = c.uploads.remove(p.text("uploadId")) ?: return obj("success" to false, "error" to "Unknown upload")
                val dir = File(c.folder, spec.text("workspaceRelativeDir") ?: "uploads").apply { mkdirs() }
                val file = File(dir, File(spec.text("fileName") ?: "file").name)
                file.writeBytes(bytes.toByteArray())
                obj("success" to true, "path" to file.path, "sizeBytes" to file.length(),
                    "sha256" to Crypto.sha256(file.readBytes()).joinToString("") { "%02x".format(it) })
            }
            else -> obj("success" to (c.uploads.remove(p.text("uploadId")) != null))
        }
    }

    /** Modules (speech, voices...): an install writes the module's files into the folder; status reads them back. */
    private fun modules(c: Computer, verb: String, p: JsonElement): JsonElement {
        val dir = File(c.folder, ".modules")
        val module = p.text("module")
        when (verb) {
            "install" -> File(dir.apply { mkdirs() }, File(module ?: throw Refusal(400, "missing-module")).name)
                .writeText("module $module installed ${System.currentTimeMillis()}\n")
            "remove" -> {
                val f = File(dir, File(module ?: throw Refusal(400, "missing-module")).name)
                val freed = f.length()
                return if (f.delete()) obj("ok" to true, "freedBytes" to freed) else obj("ok" to false, "error" to "$module is not installed")
            }
            "status", "cancel" -> Unit
            else -> throw Refusal(404, "RPC_METHOD_NOT_FOUND")
        }
        return obj("ok" to true, "node" to obj("versionId" to "standin"), "modules" to (dir.listFiles()?.sortedBy { it.name } ?: emptyList()).map { f ->
            obj("id" to f.name, "title" to f.name, "state" to "idle", "installed" to obj("version" to "1",
                "parts" to listOf(obj("id" to f.name, "kind" to "model", "version" to "1", "size" to f.length(), "source" to "standin")),
                "bytesOnDisk" to f.length()))
        })
    }

    /**
     * The voices module (ready once `voices` is installed): a take's voiced tenths of a second are counted, and
     * ten seconds of speech or more are kept in the folder as the owner's sample, which status reports back.
     */
    private fun voices(c: Computer, verb: String, p: JsonElement): JsonElement {
        val held = c.state.getOrPut("zenmerex.voices") { linkedMapOf() }
        val dir = File(c.folder, ".voices")
        val ready = File(c.folder, ".modules/voices").isFile
        when (verb) {
            "status" -> Unit
            "forget" -> { held.remove("sample"); dir.deleteRecursively() }
            "enroll" -> {
                if (!ready) return obj("ok" to false, "errorCode" to "no_module")
                val audio = B64.dec(p.text("audio") ?: "")
                val pcm = ImaAdpcm.decodeWav(audio) ?: return obj("ok" to false, "errorCode" to "bad_audio")
                val tenth = maxOf(1, pcm.rate / 10)
                val voiced = (0 until pcm.samples.size / tenth).count { i -> (i * tenth until (i + 1) * tenth).any { kotlin.math.abs(pcm.samples[it].toInt()) > 1000 } }
                val had = held["sample"].takeIf { p.flag("add") == true }
                val seconds = voiced / 10 + (had.num("seconds") ?: 0L)
                if (seconds < 10) return obj("ok" to false, "errorCode" to "too_short")
                if (had == null) dir.deleteRecursively()
                val pieces = (had.num("pieces") ?: 0L) + 1
                File(dir.apply { mkdirs() }, "sample-$pieces.wav").writeBytes(audio)
                held["sample"] = obj("at" to System.currentTimeMillis(), "seconds" to seconds, "pieces" to pieces, "added" to 0)
            }
            else -> throw Refusal(404, "RPC_METHOD_NOT_FOUND")
        }
        return obj("ok" to true, "ready" to ready, "sample" to held["sample"])
    }

    /**
     * A live talk on a computer with no speech engine: it opens on a chat this computer runs and takes the app's
     * phrases, telling of each (by its length) that it cannot make out its words; its events are read by a poll that
     * waits for news up to the time it is given; the app ends it. A talk it does not hold is `no_talk`.
     */
    private fun talk(c: Computer, verb: String, p: JsonElement): JsonElement {
        val talks = c.state.getOrPut("zenmerex.talk") { linkedMapOf() }
        if (verb == "start") {
            val sid = p.text("sessionId")
            if (synchronized(store) { c.account.sessions[sid]?.machineId } != c.machine.id) return obj("ok" to false, "errorCode" to "no_chat")
            val id = "talk_" + randomId(6)
            talks[id] = obj("sessionId" to sid, "events" to listOf(obj("i" to 0, "t" to "state", "state" to "listening")))
            return obj("ok" to true, "talkId" to id, "phrases" to true)
        }
        val id = p.text("talkId") ?: ""
        fun events() = talks[id]?.list("events")
        val had = events() ?: return obj("ok" to false, "errorCode" to "no_talk")
        val news = c as Object
        return when (verb) {
            "events" -> {
                val from = (p.num("from") ?: 0L).toInt()
                val until = System.currentTimeMillis() + (p.num("waitMs") ?: 0L)
                // The wait lets the computer's other calls in (the relay answers a held call on a thread of its own).
                while (System.currentTimeMillis() < until && events()?.let { it.size <= from } == true) news.wait(maxOf(1L, until - System.currentTimeMillis()))
                val now = events() ?: return obj("ok" to false, "errorCode" to "no_talk")
                obj("ok" to true, "events" to now.drop(from), "next" to now.size)
            }
            "phrase" -> {
                val pcm = ImaAdpcm.decodeWav(B64.dec(p.text("audio") ?: "")) ?: return obj("ok" to false, "errorCode" to "bad_audio")
                val tenths = pcm.samples.size * 10L / pcm.rate
                talks[id] = JsonObject(talks[id] as JsonObject + ("events" to json(had + obj("i" to had.size, "t" to "notice",
                    "text" to "Фраза ${p.num("n")} (${tenths / 10},${tenths % 10} с) не разобрана: распознавания речи на этом компьютере нет"))))
                news.notifyAll()
                obj("ok" to true)
            }
            "end" -> obj("ok" to true).also { talks.remove(id); news.notifyAll() }
            // What plays and is heard, settings, owner checks, screens: taken; with no engine nothing follows from them.
            else -> obj("ok" to true)
        }
    }

    /**
     * Connectors (tool servers for the agents' shells): the shells are the CLI tools set up here; a server
     * installed by name is kept with the shells it was added to; the store lists what it holds.
     */
    private fun connectors(c: Computer, verb: String, p: JsonElement): JsonElement {
        val servers = c.state.getOrPut("zenmerex.connectors") { linkedMapOf() }
        val key = p.text("key") ?: p.text("name")
        fun server(k: String) = servers[k] as? JsonObject ?: throw Refusal(404, "connector-not-found")
        fun status(o: JsonObject) = obj("state" to if (o.flag("needsLogin") == true) "login" else "works",
            "tools" to 1, "toolNames" to listOf(o.text("name")), "at" to System.currentTimeMillis())
        fun item(n: String) = obj("name" to n, "title" to n, "version" to "1", "local" to true, "installed" to (n in servers), "category" to "other")
        // Every answer says ok, as MachineConnectors reads it.
        val answer = when (verb) {
            "list" -> obj("shells" to c.tools.keys.map { obj("id" to it, "title" to it, "available" to true,
                "file" to File(c.folder, ".$it/connectors.json").path) },
                "servers" to servers.values.map { o -> JsonObject((o as JsonObject) + ("status" to status(o))) })
            "store" -> {
                val q = p.text("query")?.lowercase()
                val all = (servers.keys + c.state["zenmerex.connectors.catalog"].orEmpty().keys).distinct().filter { q == null || q in it.lowercase() }
                val from = (p.num("offset") ?: 0L).toInt()
                obj("total" to all.size, "matched" to all.size, "items" to all.drop(from).take((p.num("limit") ?: 30L).toInt()).map(::item))
            }
            "store.server", "install.plan" -> {
                val name = key ?: throw Refusal(400, "missing-name")
                val held = servers[name] as? JsonObject
                obj("title" to name, "server" to obj("name" to name, "version" to "1", "packages" to listOf(name)),
                    "shells" to if (verb == "store.server") c.tools.keys.toList() else c.tools.keys.map { obj("id" to it, "available" to true,
                        "installed" to held?.list("shells").orEmpty().any { s -> s.text("id") == it }) },
                    "installedIn" to held?.list("shells").orEmpty(),
                    "installedKey" to held?.let { name }, "inputs" to emptyList<Any>())
            }
            "install" -> {
                val name = key ?: throw Refusal(400, "missing-name")
                servers[name] = obj("key" to name, "name" to name, "transport" to "stdio", "command" to name,
                    "shells" to p.list("shells").map { obj("id" to it.toString().trim('"'), "enabled" to true) },
                    "needsLogin" to (c.state["zenmerex.connectors.catalog"]?.get(name)?.flag("login") == true))
                obj("ok" to true, "key" to name, "results" to p.list("shells").map { obj("shell" to it, "ok" to true) })
            }
            "add", "remove" -> {
                val o = server(key ?: throw Refusal(400, "missing-key"))
                val shell = p.text("shell")
                // A removal without a shell takes the server off the computer.
                if (verb == "remove" && shell == null) return obj("ok" to true).also { servers.remove(o.text("key")) }
                val shells = o.list("shells").filter { it.text("id") != shell } +
                    if (verb == "add") listOf(obj("id" to shell, "enabled" to true)) else emptyList()
                servers[o.text("key")!!] = JsonObject(o + ("shells" to json(shells)))
                obj("ok" to true)
            }
            "check" -> obj("status" to status(server(key ?: throw Refusal(400, "missing-key"))))
            "login.start" -> obj("url" to "${relay.baseUrl}/connectors/login/${server(key ?: "").text("key")}")
            "login.finish" -> {
                val o = server(key ?: throw Refusal(400, "missing-key"))
                servers[key] = JsonObject(o + ("needsLogin" to json(false)))
                obj("status" to status(servers[key] as JsonObject))
            }
            else -> throw Refusal(404, "RPC_METHOD_NOT_FOUND")
        }
        return if ("ok" in answer) answer else JsonObject(answer + ("ok" to json(true)))
    }

    /**
     * A direct session's transcript as the computer keeps it: the session [remoteSessionId] names is one it runs,
     * its rows opened, oldest first, paged toward older ones by seq.
     */
    private fun transcript(c: Computer, p: JsonElement): JsonElement {
        val sid = p.text("remoteSessionId") ?: throw Refusal(400, "missing-remoteSessionId")
        val cipher = c.cipher(sid) ?: return obj("ok" to false, "error" to "Unknown session $sid", "errorCode" to "not-found")
        val rows = synchronized(store) { c.account.sessions[sid]?.messages?.toList().orEmpty() }
        val before = p.text("cursor")?.toLongOrNull() ?: Long.MAX_VALUE
        val older = rows.filter { it.seq < before }
        val page = older.takeLast((p.num("maxItems") ?: 40L).toInt())
        return obj("ok" to true, "items" to page.map { m ->
            val body = if (m.current.text("t") == "encrypted") cipher.decrypt(m.current.text("c") ?: "") else m.current.at("v")
            obj("id" to m.id, "createdAtMs" to m.createdAt, "messageRole" to body.text("role"), "raw" to body)
        }, "hasMore" to (older.size > page.size), "nextCursor" to page.firstOrNull()?.seq?.toString())
    }

    /**
     * Every other method: the family (`zenmerex.stt` of `zenmerex.stt.enable`) keeps what its writes sent,
     * keyed by their id or name; reads answer with what it holds.
     */
    private fun remembered(c: Computer, method: String, p: JsonElement): JsonElement {
        val family = method.substringBeforeLast('.')
        val verb = method.substringAfterLast('.')
        val held = c.state.getOrPut(family) { linkedMapOf() }
        val key = p.text("id") ?: p.text("key") ?: p.text("name") ?: p.text("areaId") ?: p.text("blockId") ?: verb
        when {
            verb in REMOVES -> held.remove(key)
            verb !in READS && p is JsonObject && p.isNotEmpty() -> held[key] = JsonObject(p + ("at" to json(System.currentTimeMillis())))
        }
        return obj("ok" to true, "method" to method, "items" to JsonArray(held.values.toList()), "count" to held.size)
    }

    companion object {
        /** How long the agent thinks before it answers. */
        const val THINK_MS = 500L
        /** Calls it holds until it has news (a talk's poll), which the relay answers on a thread of their own. */
        val HELD = setOf("zenmerex.talk.events")
        val TASK_KINDS = listOf("provider.cli.install.v1", "provider.cli.login.v1", "machine.doctor.v1")
        private val REMOVES = setOf("remove", "delete", "forget", "cancel", "end", "close")
        private val READS = setOf("status", "list", "areas", "blocks", "edits", "overview", "catalog", "engines",
            "links", "folders", "check", "detect", "usage", "events", "models", "peerHolds", "lens", "connectome", "search", "preview")
    }
}

/** The folder a computer serves, as `fs.*` sees it: paths relative to it, none outside it. */
private class ServedFolder(private val root: File) {
    private fun file(path: String?): File {
        val f = (if (path != null && File(path).isAbsolute) File(path) else File(root, path ?: "")).canonicalFile
        if (!f.path.startsWith(root.canonicalPath)) throw Refusal(403, "outside-folder")
        return f
    }

    private fun hash(f: File) = Crypto.sha256(f.readBytes()).joinToString("") { "%02x".format(it) }

    fun call(verb: String, p: JsonElement): JsonElement = when (verb) {
        "list" -> obj("entries" to (file(p.text("path")).listFiles()?.sortedBy { it.name } ?: throw Refusal(404, "not-found")).map {
            obj("name" to it.name, "path" to it.path, "isDir" to it.isDirectory,
                "size" to it.length(), "modified" to it.lastModified())
        })
        "read" -> file(p.text("path")).let { f ->
            if (!f.isFile) throw Refusal(404, "not-found")
            obj("content" to B64.enc(f.readBytes()), "hash" to hash(f))
        }
        "write" -> file(p.text("path")).let { f ->
            val expected = p.text("expectedHash")
            if (!f.exists() && p.flag("create") != true) return obj("error" to "not-found")
            if (expected != null && f.exists() && hash(f) != expected) return obj("error" to "changed", "hash" to hash(f))
            f.parentFile.mkdirs()
            f.writeBytes(B64.dec(p.text("content") ?: ""))
            obj("ok" to true, "hash" to hash(f))
        }
        "stat" -> file(p.text("path")).let { f ->
            if (!f.exists()) obj("error" to "not-found")
            else obj("ok" to true, "path" to f.path, "isDir" to f.isDirectory, "size" to f.length(), "modified" to f.lastModified())
        }
        "readRange" -> file(p.text("path")).let { f ->
            if (!f.isFile) return obj("error" to "not-found")
            val bytes = f.readBytes()
            val from = (p.num("offset") ?: 0L).toInt().coerceIn(0, bytes.size)
            val to = (from + (p.num("length") ?: 65_536L).toInt()).coerceAtMost(bytes.size)
            obj("ok" to true, "content" to B64.enc(bytes.copyOfRange(from, to)), "size" to bytes.size)
        }
        "mkdir" -> obj("ok" to file(p.text("path")).mkdirs())
        "rename" -> obj("ok" to file(p.text("from")).renameTo(file(p.text("to"))))
        "delete" -> file(p.text("path")).let { f ->
            if (!f.exists()) obj("error" to "not-found")
            else obj("ok" to if (p.flag("recursive") == true) f.deleteRecursively() else f.delete())
        }
        else -> throw Refusal(404, "RPC_METHOD_NOT_FOUND")
    }
}
