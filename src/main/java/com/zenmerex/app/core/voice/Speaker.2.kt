package com.zenmerex.app.core.voice

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * Проигрывание голоса с опережением: реплика начинает звучать с первого
 * же кадра, следующие кадры догружаются, пока играет текущий.
 *
 * read(offset) читает кадры, начиная с offset. Если задан probeRead, первый
 * вызов идёт через него, и по его длительности оценивается запас чтения
 * (в секундах голоса, коридор [0.25..1.0]).
 *
 * Возвращает true, если сервер сообщил, что реплика отдана целиком.
 */
@OptIn(ExperimentalCoroutinesApi::class)
suspend fun playAhead(
    read: suspend (offset: Int) -> MachineTts.Read,
    player: AudioPlayer,
    onSpeaking: () -> Unit,
    onError: (String) -> Unit,
    secondNanos: Double = 1e9,
    dryNanos: Long = 300_000_000,
    pollMs: Long = 100,
    probeRead: (suspend (Int) -> MachineTts.Read)? = null,
): Boolean = coroutineScope {
    val pieces = Channel<MachineTts.Chunk>(Channel.UNLIMITED)
    // Желаемый запас голоса в очереди, в микросекундах.
    val lead = AtomicLong(0)
    val fetched = AtomicBoolean(false)
    // Сколько голоса прочитано, но ещё не отдано проигрывателю, в микросекундах.
    val held = AtomicLong(0)
    var sentAll = false
    val fetching = launch {
        try {
            var probe = probeRead
            var offset = 0
            var budget = 0.0
            while (isActive) {
                val page: MachineTts.Read
                if (probe != null) {
                    val start = System.nanoTime()
                    page = probe(offset)
                    // Probe time plus 0.1 s, clamped: a 0.4 s probe gives 0.5 s of lead, and
                    // anything over 0.9 s gives 1.0 s.
                    budget = ((System.nanoTime() - start) / secondNanos + 0.1).coerceIn(0.25, 1.0)
                    probe = null
                } else {
                    page = read(offset)
                }
                // On the last page the lead drops to zero, so the wait loop below stops holding
                // back the tail.
                lead.set((if (page.done) 0.0 else max(page.lead, budget) * 1e6).toLong())
                for (chunk in page.chunks) {
                    held.addAndGet((chunk.seconds * 1e6).toLong())
                    pieces.send(chunk)
                }
                offset += page.chunks.size
                if (page.done) {
                    page.error?.let { onError("Озвучка прервалась: ${it.take(120)}") }
                    page.warning?.let { onError(it) }
                    sentAll = true
                    break
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported through onError.
            throw e
        } catch (e: Exception) {
            onError("Озвучка прервалась: ${e.message ?: "нет связи с компьютером"}")
        } finally {
            fetched.set(true)
            // Closing makes receiveCatching return closed, which ends playback once the queue
            // drains.
            pieces.close()
        }
    }
    // Момент (nanoTime), когда проигрыватель доиграет всё уже отданное.
    var deadline = 0L
    while (isActive) {
        val left = deadline - System.nanoTime()
        val c = if (left > dryNanos) {
            // Звука в запасе хватает: ждём кадр не дольше, чем до порога dryNanos.
            val next = select<ChannelResult<MachineTts.Chunk>?> {
                pieces.onReceiveCatching { it }
                // Wakes when the remaining sound falls to dryNanos: 500 ms left with a 300 ms
                // threshold waits 200 ms, never under 1 ms.
                onTimeout(max(1L, (left - dryNanos) / 1_000_000L)) { null }
            } ?: continue
            next.getOrNull() ?: break
        } else {
            val chunk = pieces.receiveCatching().getOrNull() ?: break
            // Пока чтение идёт, копим запас не меньше lead, прежде чем играть дальше.
            while (isActive && !fetched.get()) {
                // Sound already handed to the player, in microseconds, to compare with held and
                // lead.
                val ahead = (max(0L, deadline - System.nanoTime()) / secondNanos * 1e6).toLong()
                if (held.get() + ahead >= lead.get()) break
                delay(pollMs)
            }
            chunk
        }
        held.addAndGet(-(c.seconds * 1e6).toLong())
        onSpeaking()
        // If the player ran dry, the chunk is timed from now rather than from a past deadline.
        val start = max(deadline, System.nanoTime())
        deadline = (c.seconds * secondNanos).toLong() + start
        player.play(c.pcm, c.rate)
    }
    // Waits for the reader so sentAll is final.
    fetching.join()
    sentAll
}
