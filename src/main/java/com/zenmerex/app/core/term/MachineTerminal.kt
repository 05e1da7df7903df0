package com.zenmerex.app.core.term

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * A shell on the computer, driven over the daemon's terminal requests: input
 * is written by a single pump, output is polled by cursor.
 */
class MachineTerminal(
    /** Sends one daemon request and returns its reply. May throw; the loops
     *  tolerate it. */
    private val rpc: suspend (action: String, params: JsonObject) -> JsonElement,
    /** Identifies the terminal on the computer; sent as `terminalKey`. */
    val key: String,
    private val command: String? = null,
    private val cwd: String? = null,
    cols: Int = 80,
    rows: Int = 24,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    sealed interface State {
        data object Starting : State
        data object Running : State

        /** Still going, but the link to the computer dropped. Recovers to
         *  [Running] on the next successful read. */
        data class Away(val message: String) : State
        data class Ended(val code: Int?) : State
        data class Failed(val message: String) : State
    }

    /** URLs the terminal reported; [auth] marks links of kind `auth`. */
    data class Link(val url: String, val auth: Boolean)

    private val _state = MutableStateFlow<State>(State.Starting)
    val state: StateFlow<State> = _state

    private val _screen = MutableStateFlow<TermScreen?>(null)
    val screen: StateFlow<TermScreen?> = _screen

    private val _links = MutableStateFlow<List<Link>>(emptyList())
    val links: StateFlow<List<Link>> = _links

    // Written in order by a single pump, batched, so chunks cannot interleave.
    private val input = Channel<String>(Channel.UNLIMITED)
    // Conflated, so many sends or resizes before a wait wake it only once.
    private val wake = Channel<Unit>(Channel.CONFLATED)

    @Volatile private var size = cols to rows

    /** Last size the daemon accepted; [read] resends [size] while the two
     *  differ. */
    @Volatile private var sentSize = cols to rows

    private var emulator = newEmulator(cols, rows)

    // Set while a reused terminal replays its backlog; cleared by the first
    // empty page.
    private var stale = false

    // Zero makes idle equal to the whole clock value, so polling starts at the slow 1.2 s pace
    // until the first events or input.
    @Volatile private var lastActivity = 0L

    @Volatile private var terminalId: String? = null

    private fun newEmulator(c: Int, r: Int) =
        TermEmulator(c, r, { send(it) }, { publish() })

    private fun publish() {
        _screen.value = emulator.snapshot()
    }

    /** Type into the terminal (raw bytes — see [TermEmulator.key]). */
    fun send(text: String) {
        // Empty input would only send an empty batch and wake the reader for nothing.
        if (text.isEmpty()) return
        lastActivity = now()
        input.trySend(text)
        wake.trySend(Unit) // cut an idle wait on read short
    }

    fun key(k: TermKey) = send(emulator.key(k))

    fun paste(text: String) = send(emulator.paste(text))

    /** Sizes under 2×2 and unchanged sizes are ignored; the daemon is told of
     *  a new size on the next read pass. */
    fun resize(cols: Int, rows: Int) {
        if (cols < 2 || rows < 2 || cols to rows == size) return
        size = cols to rows
        emulator.resize(cols, rows)
        wake.trySend(Unit)
    }

    /** Runs until the terminal ends, fails to open, or the caller is cancelled. */
    suspend fun run() = coroutineScope {
        _state.value = State.Starting
        val (cols, rows) = size
        // A null cwd is dropped, so the key is omitted rather than sent as null.
        val spec =
            JsonObject(
                jsonOf("terminalKey" to key, "cols" to cols, "rows" to rows, "cwd" to cwd)
                    .filterValues { it !is JsonNull }
            )
        val reply =
            try {
                ok(rpc(ENSURE, spec))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = State.Failed(e.message ?: "компьютер не ответил")
                return@coroutineScope
            }
        val id = reply["terminalId"].getStr()
        if (id == null) {
            _state.value = State.Failed("компьютер не открыл окно команд")
            return@coroutineScope
        }
        terminalId = id
        // The terminal was opened at this size, so no resize request is needed until [size]
        // changes.
        sentSize = cols to rows
        stale = reply["reused"].getBool() == true

        _state.value = State.Running
        // The command is typed only into a fresh terminal, not a reused one.
        if (reply["reused"].getBool() != true && !command.isNullOrBlank()) {
            send(command + "\r")
        }
        // A command queued above is sent by this writer as its first batch.
        val writer = launch { write(id) }
        try {
            read(id)
        } finally {
            // write() never returns by itself, so without this cancel coroutineScope would never
            // complete after read() ends.
            writer.cancel()
        }
    }

    private suspend fun write(id: String) {
        while (true) {
            val first = input.receive()
            val batch = StringBuilder(first)
            // Drains every chunk already queued without suspending, so a burst of keystrokes goes
            // out as one input request in the order it was sent.
            while (true) batch.append(input.tryReceive().getOrNull() ?: break)
            try {
                ok(rpc(INPUT, jsonOf("terminalId" to id, "data" to batch.toString())))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed write is dropped, not retried; the terminal shows
                // as away instead.
                _state.value = State.Away(e.message ?: "компьютер не ответил")
            }
        }
    }

    private suspend fun read(id: String) {
        var cursor = 0L
        var failures = 0
        while (true) {
            if (size != sentSize) {
                val (cols, rows) = size
                try {
                    ok(rpc(RESIZE, jsonOf("terminalId" to id, "cols" to cols, "rows" to rows)))
                    sentSize = cols to rows
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Throwable) {
                    // Retried next pass; the local grid is already right.
                }
            }

            val reply: JsonObject
            try {
                reply =
                    ok(
                        rpc(
                            READ,
                            jsonOf(
                                "terminalId" to id,
                                "cursor" to cursor,
                                "maxBytes" to READ_BYTES,
                                "maxEvents" to READ_EVENTS,
                            ),
                        )
                    )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if ((e as? TerminalError)?.code == "terminal_not_found") {
                    // The terminal is gone on the computer.
                    _state.value = State.Ended(null)
                    return
                }
                // Retried in place with a growing pause, capped at 10 s; typing
                // or a resize cuts the wait short.
                failures += 1
                _state.value = State.Away(e.message ?: "компьютер не ответил")
                // The wait grows by 500 ms per consecutive failure: 1 → 0.5 s, 3 → 1.5 s, and 20
                // or more → the 10 s cap. Typing or resizing cuts the wait short.
                withTimeoutOrNull(minOf(10_000L, failures * 500L)) { wake.receive() }
                continue
            }
            // Any successful read clears an away state, including one set by a failed write.
            if (failures > 0 || _state.value is State.Away) _state.value = State.Running
            failures = 0
            val events = reply["events"].getArr().orEmpty()
            for (event in events) {
                when (event.get("t").getStr()) {
                    "data" -> event.get("data").getStr()?.let { emulator.feed(it, !stale) }
                    "url" -> {
                        val url = event.get("url").getStr() ?: continue
                        val link = Link(url, event.get("kind").getStr() == "auth")
                        // Links are deduplicated by URL, and the first kind seen for a URL is
                        // kept.
                        if (_links.value.none { it.url == url }) _links.value += link
                    }
                    "exit" -> _state.value = State.Ended(event.get("exitCode").getLong()?.toInt())
                }
            }
            // A page with events counts as activity for pause(). The first empty page means a
            // reused terminal's backlog has been fully replayed, so later data is fed with true as
            // the second argument.
            if (events.isNotEmpty()) lastActivity = now() else stale = false
            reply["nextCursor"].getLong()?.let { cursor = it }
            if (reply["done"].getBool() == true) {
                // A finished stream without an exit event still ends the terminal, with no exit
                // code.
                if (_state.value !is State.Ended) _state.value = State.Ended(null)
                return
            }
            // Only an empty page waits before the next read; one with events
            // reads again at once.
            if (events.isEmpty()) {
                withTimeoutOrNull(pause()) { wake.receive() }
            }
        }
    }

    /** How long to wait after an empty read before polling again: short
     *  right after input, longer as the terminal goes quiet. */
    internal fun pause(): Long {
        val idle = now() - lastActivity
        return when {
            // For example, 1 s after the last input or output the pause is 150 ms, at 10 s it is
            // 400 ms, and at 30 s it is 1.2 s. A negative idle from a clock step back falls
            // through to 1.2 s.
            idle in 0..2_999 -> 150
            idle in 3_000..19_999 -> 400
            else -> 1_200
        }
    }

    /** Closes the terminal on the computer, then the local emulator. Does
     *  nothing if no terminal was opened. */
    suspend fun close() {
        val id = terminalId ?: return
        // Close errors are ignored so that the local emulator is still closed. Only cancellation
        // propagates.
        runCatching { rpc(CLOSE, jsonOf("terminalId" to id)) }
            .exceptionOrNull()
            ?.let { if (it is CancellationException) throw it }
        emulator.close()
    }

    /** Closes the current terminal and starts over with an empty screen and
     *  no links. */
    suspend fun restart() {
        val (cols, rows) = size
        terminalId?.let { id ->
            runCatching { rpc(CLOSE, jsonOf("terminalId" to id)) }
                .exceptionOrNull()
                ?.let { if (it is CancellationException) throw it }
        }
        // After this, close() does nothing until run() opens a terminal again.
        terminalId = null
        emulator.close()
        emulator = newEmulator(cols, rows)
        _links.value = emptyList()
        _screen.value = null
    }

    class TerminalError(message: String, val code: String?) : Exception(message)

    companion object {
        const val ENSURE = "daemon.terminal.ensure"
        const val INPUT = "daemon.terminal.input"
        const val READ = "daemon.terminal.stream.read"
        const val RESIZE = "daemon.terminal.resize"
        const val CLOSE = "daemon.terminal.close"

        /**
         * 262_144 bytes is 256 KiB per read page.
         */
        const val READ_BYTES = 262_144
        const val READ_EVENTS = 512

        fun ok(res: JsonElement): JsonObject {
            // A reply that is not a JSON object is treated like no answer, with no error code.
            val o = res.getObj() ?: throw TerminalError("компьютер не ответил", null)
            if (o["ok"].getBool() == true) return o
            val code = o["errorCode"].getStr()
            val message =
                when (code) {
                    "terminal_disabled" -> "окно команд выключено на компьютере"
                    // Known codes get a local message instead of the computer's text.
                    "terminal_cwd_denied" -> "к этой папке на компьютере нет доступа"
                    "terminal_not_found" -> "терминал на компьютере закрылся"
                    "terminal_spawn_failed" -> "компьютер не смог запустить оболочку"
                    else -> o["error"].getStr() ?: "компьютер не ответил"
                }
            // code is null when the computer sent no errorCode; read() only acts on
            // "terminal_not_found".
            throw TerminalError(message, code)
        }
    }
}
