package com.zenmerex.app.core.net

import java.io.IOException
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.Buffer
import okio.ByteString

/**
 * One muxed broker WebSocket: many [Stream]s sharing one connection.
 *
 * A stream is full-duplex with send-side credit flow control (WINDOW grants); the socket's send
 * queue is bounded by blocking the writer, never by dropping a frame.
 *
 * An unanswered or wrong HELLO, a failed or closed socket, silent streams, or the idle timeout each
 * close the connection and turn every [Stream] into an IOException.
 */
class TunnelMux(
    route: TunnelRoute,
    client: OkHttpClient,
    private val timeouts: Tunnels.Timeouts = Tunnels.Timeouts(),
    private val onGone: (TunnelMux) -> Unit,
) {
    val createdAt = System.currentTimeMillis()

    enum class State { Opening, Open, Closed }

    @Volatile var state = State.Opening
        private set
    private val opened = CountDownLatch(1)

    /** The broker answered but the mux could not be used (wrong HELLO reply, or a close below 4000 while opening). */
    @Volatile var unsupported = false
        private set

    @Volatile private var lastHeardAt = 0L
    private val silentStreams = AtomicInteger()

    private val streams = ConcurrentHashMap<Int, Stream>()
    private val nextId = AtomicInteger(1)
    @Volatile private var idleSince = System.currentTimeMillis()
    @Volatile private var ws: WebSocket? = null

    init {
        ws = client.newWebSocket(
            Request.Builder().url("${route.broker}/tunnel/v1/connect?node=${route.nodeId}").build(),
            object : WebSocketListener() {
                // paired is true only once the socket opened. Failures before that never mark the
                // mux as unsupported.
                @Volatile private var paired = false

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    paired = true
                    webSocket.send(HELLO)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Text frames after the HELLO exchange are ignored.
                    if (state != State.Opening) return
                    if (text == HELLO) {
                        state = State.Open
                        opened.countDown()
                        scheduleIdleCheck()
                    } else {
                        close(unsupported = true) // something else entirely, not a mux
                    }
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // Binary frames arriving before the HELLO reply are dropped.
                    if (state == State.Open) dispatch(bytes)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // A paired close below 4000 while still opening marks the mux as unsupported.
                    close(unsupported = paired && state == State.Opening && code < 4000)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    close(unsupported = paired && state == State.Opening && code < 4000)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    close(unsupported = paired && state == State.Opening)
                }
            },
        )
        // A close that ran before newWebSocket returned had no socket to cancel: cancel it here.
        if (state == State.Closed) ws?.cancel()
        if (timeouts.muxOpenMs > 0) idle.schedule({
            if (state == State.Opening) close()
        }, timeouts.muxOpenMs, TimeUnit.MILLISECONDS)
    }

    /** Still opening after the mux-open timeout has passed. */
    fun stale(now: Long = System.currentTimeMillis()) =
        state == State.Opening && timeouts.muxOpenMs > 0 && now - createdAt > timeouts.muxOpenMs

    /**
     * This is false on timeout and also when the latch was released by close().
     */
    fun awaitOpen(timeoutMs: Long) = opened.await(timeoutMs, TimeUnit.MILLISECONDS).let { state == State.Open }

    fun open(): Stream {
        if (state != State.Open) throw IOException("Туннель закрыт")
        // Streams opened here take odd ids (1, 3, 5, …), since the counter steps by 2.
        val stream = Stream(nextId.getAndAdd(2))
        streams[stream.id] = stream
        // If the OPEN frame could not be queued, the stream is taken back off the map before
        // failing.
        if (!send(frame(OPEN, stream.id))) {
            streams.remove(stream.id)
            throw IOException("Туннель закрыт")
        }
        return stream
    }

    fun close(unsupported: Boolean = false) {
        synchronized(this) {
            // The check and the switch to Closed share one lock, so the teardown below and onGone
            // run once per mux.
            if (state == State.Closed) return
            // unsupported is only set when closing from Opening, never after the mux was open.
            if (state == State.Opening && unsupported) this.unsupported = true
            state = State.Closed
        }
        // This releases awaitOpen callers, which then see Closed and get false.
        opened.countDown()
        for (stream in streams.values) stream.gone()
        streams.clear()
        ws?.cancel()
        onGone(this)
    }

    private fun send(frame: ByteString): Boolean =
        state == State.Open && (ws?.send(frame) ?: false)

    private fun dispatch(bytes: ByteString) {
        // The header is 5 bytes: a type byte and a big-endian u32 id.
        if (bytes.size < 5) return // too short for a frame header
        val buf = okio.Buffer().write(bytes, 0, 5)
        val type = buf.readByte().toInt()
        val id = buf.readInt()
        // Any well-formed frame, even for an unknown id, counts as hearing from the peer and
        // clears the silent-stream count.
        lastHeardAt = System.currentTimeMillis() // the peer is alive
        silentStreams.set(0)
        val stream = streams[id]
        if (stream == null) {
            // Refuse an OPEN for an id we don't know; anything else for an unknown id is ignored.
            if (type == OPEN) send(frame(RESET, id))
            return
        }
        when (type) {
            DATA -> stream.peerData(bytes.substring(5).toByteArray())
            END -> stream.peerEnd()
            RESET -> stream.peerReset()
            WINDOW -> if (bytes.size >= 9) {
                // The credit is read as an unsigned u32: bytes FF FF FF FF grant 4294967295, not
                // -1.
                stream.grant(okio.Buffer().write(bytes, 5, 4).readInt().toLong() and 0xFFFFFFFFL)
            }
        }
    }

    private fun forget(s: Stream) {
        // Only the call that actually removed the stream can start the idle timer, so a repeated
        // forget does nothing.
        if (streams.remove(s.id) != null && streams.isEmpty()) {
            idleSince = System.currentTimeMillis()
            scheduleIdleCheck()
        }
    }

    /** Closes the mux if it is still open and has had no streams for IDLE_MS. */
    private fun scheduleIdleCheck() {
        idle.schedule({
            // idleSince is re-checked because a stream may have come and gone since scheduling.
            // The extra 50 ms lets IDLE_MS fully pass first.
            if (state == State.Open && streams.isEmpty() && System.currentTimeMillis() - idleSince >= IDLE_MS) close()
        }, IDLE_MS + 50, TimeUnit.MILLISECONDS)
    }

    inner class Stream(val id: Int) {
        private val lock = Object()
        private var credit = WINDOW_BYTES.toLong()
        private val inbound = LinkedBlockingQueue<ByteArray>() // END_MARK ≈ peer END, GONE_MARK ≈ stream gone
        @Volatile private var gotEnd = false
        @Volatile private var reset = false
        @Volatile private var sentEnd = false
        @Volatile private var watched = false

        fun write(b: ByteArray, off: Int, len: Int) {
            if (!watched) {
                // Armed on first write, not on creation.
                watched = true
                watchSilence()
            }
            var pos = off
            var left = len
            while (left > 0) {
                val size: Int
                synchronized(lock) {
                    // The one-second wait re-checks reset and state even if no notify arrives.
                    while (credit <= 0 && !reset && state == State.Open) lock.wait(1000)
                    if (reset || state != State.Open) throw IOException("Туннель закрыт")
                    // The chunk is the smallest of credit, MAX_DATA and what is left. With 1 MiB
                    // credit and 200000 bytes left it is 65536, and credit never goes below zero
                    // from here.
                    size = minOf(credit, minOf(MAX_DATA.toLong(), left.toLong())).toInt()
                    credit -= size
                }
                // Bounded send queue across all streams: block the writer while it is over QUEUE_LIMIT.
                while ((ws?.queueSize() ?: 0L) > QUEUE_LIMIT && state == State.Open && !reset) Thread.sleep(5)
                if (reset || !send(frame(DATA, id, b, pos, size))) throw IOException("Туннель закрыт")
                pos += size
                left -= size
            }
        }

        /** Outbound END (the FIN counterpart). Idempotent; aborted streams send nothing. */
        fun end() {
            if (sentEnd || reset) return
            sentEnd = true
            send(frame(END, id))
            if (gotEnd) forget(this) // both ends done: off the map, once
        }

        /** Next inbound byte chunk, or null at END. Throws IOException once the stream is gone. */
        fun take(): ByteArray? {
            val chunk = inbound.take()
            if (chunk === END_MARK) return null
            if (chunk === GONE_MARK) throw IOException("Соединение в туннеле сброшено")
            return chunk
        }

        /** Grants the peer send credit for bytes consumed here; skipped once the stream is reset. */
        fun consumed(bytes: Int) {
            // Credit is returned only after the chunk was written out locally, so the peer's
            // window tracks what was actually delivered.
            if (!reset) send(frame(WINDOW, id, okio.Buffer().writeInt(bytes).readByteArray()))
        }

        fun abort() {
            if (reset) return
            reset = true
            // RESET is skipped only when both ENDs were already exchanged.
            if (!sentEnd || !gotEnd) send(frame(RESET, id))
            gone()
            forget(this)
        }

        /**
         * After silentStreamMs, if nothing was heard from the peer since arming, counts a silent
         * stream; once timeouts.silentStreams consecutive ones are counted the mux is closed.
         * Any inbound frame resets the count.
         */
        private fun watchSilence() {
            if (timeouts.silentStreamMs <= 0) return
            val armedAt = System.currentTimeMillis()
            idle.schedule({
                // lastHeardAt < armedAt means no frame at all arrived since this stream's first
                // write.
                if (state == State.Open && lastHeardAt < armedAt &&
                    silentStreams.incrementAndGet() >= timeouts.silentStreams
                ) close()
            }, timeouts.silentStreamMs, TimeUnit.MILLISECONDS)
        }

        internal fun peerData(bytes: ByteArray) {
            // DATA arriving after the peer's END is dropped, so nothing follows END_MARK in the
            // queue.
            if (!gotEnd) inbound.add(bytes)
        }

        internal fun peerEnd() {
            gotEnd = true
            inbound.add(END_MARK)
            if (sentEnd) forget(this)
        }

        internal fun peerReset() {
            reset = true
            gone()
            forget(this)
        }

        internal fun grant(bytes: Long) {
            synchronized(lock) {
                credit += bytes
                lock.notifyAll()
            }
        }

        internal fun gone() {
            reset = true
            inbound.add(GONE_MARK)
            synchronized(lock) { lock.notifyAll() }
        }

        /** One local socket ↔ this stream, to completion. */
        fun carry(local: Socket) {
            // One count per direction; the local socket is closed only when both have finished
            // normally.
            val remaining = AtomicInteger(2)
            thread(isDaemon = true, name = "tunnel-mux-${id}") {
                try {
                    val out = local.getOutputStream()
                    while (true) {
                        val chunk = take() ?: break
                        out.write(chunk)
                        out.flush()
                        consumed(chunk.size)
                    }
                    runCatching { local.shutdownOutput() } // peer END: half-close the local side
                    carryDone(remaining, this, local)
                } catch (e: Exception) {
                    abort()
                    // Closing the socket makes the blocked read in the calling thread fail, ending
                    // the other direction.
                    runCatching { local.close() } // unblock our own local reader
                }
            }
            try {
                val input = local.getInputStream()
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    write(buf, 0, n)
                }
                end()
                carryDone(remaining, this, local)
            } catch (e: Exception) {
                abort()
                runCatching { local.close() }
            }
        }

        private fun carryDone(remaining: AtomicInteger, stream: Stream, local: Socket) {
            if (remaining.decrementAndGet() == 0) runCatching { local.close() }
        }
    }

    companion object {
        const val HELLO = "ha-mux/1"
        const val OPEN = 1
        const val DATA = 2
        const val END = 3
        const val RESET = 4
        const val WINDOW = 5
        const val MAX_DATA = 65536

        const val WINDOW_BYTES = 1 shl 20
        private const val QUEUE_LIMIT = 1L shl 20 // socket send-queue backpressure bound, all streams
        const val IDLE_MS = 90_000L

        /**
         * END_MARK and GONE_MARK are told apart by reference in take(), so a zero-length DATA
         * payload, which is a fresh array, is passed on as an empty chunk rather than read as a
         * mark.
         */
        private val END_MARK = ByteArray(0)
        private val GONE_MARK = ByteArray(0)

        /**
         * One shared daemon thread runs the timers of every mux.
         */
        private val idle = Executors.newSingleThreadScheduledExecutor {
            Thread(it, "tunnel-mux-idle").apply { isDaemon = true }
        }

        /** type:u8 ‖ id:u32be ‖ payload. */
        fun frame(type: Int, id: Int, b: ByteArray? = null, off: Int = 0, len: Int = b?.size ?: 0): ByteString {
            val buf = okio.Buffer().writeByte(type).writeInt(id)
            if (b != null && len > 0) buf.write(b, off, len)
            return buf.readByteString()
        }
    }
}
