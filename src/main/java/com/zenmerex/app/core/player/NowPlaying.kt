package com.zenmerex.app.core.player

import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.notify.ForegroundChat
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app-scoped "now playing" controller.
 */
object NowPlaying {
    /**
     * True while something is loaded and playback should be masked: the lock is engaged, or the
     * lock reports that its content is hidden. Idle playback is never masked.
     */
    val systemHidden: Flow<Boolean> = _state.map { it != null }.flatMapLatest { active ->
        if (!active) flowOf(false) else {
            // Re-evaluate on foreground transitions too: contentHidden can flip without the
            // `locked` flow emitting, and the mask must follow.
            val lock = AppLock.current
            // With no lock, only `contentHidden` is unavailable, so the mask stays false.
            val lockedFlow = lock?.locked ?: flowOf(false)
            combine(lockedFlow, ForegroundChat.visibilityChanges) { isLocked, _ ->
                isLocked || (lock != null && lock.contentHidden())
            }.distinctUntilChanged()
        }
    }

    /** Samples the engine until the generation changes, writing position and duration into the state. */
    private fun tick(gen: Long) {
        engineScope.launch {
            while (isActive && gen == generation) {
                val start = _state.value ?: return@launch
                // Read every engine value from the engine's own thread; the state writes below stay
                // here. One snapshot serves the completion check AND the position write.
                val (nextPosition, engineEnded, duration) = withContext(engineThread) {
                    // With no engine, this reads as position 0, not ended and duration 0, so the
                    // stored duration is kept.
                    val engine = engineOf(start.item.kind)
                    Triple(
                        engine?.positionMs() ?: 0L,
                        engine?.ended() == true,
                        engine?.durationMs() ?: 0L,
                    )
                }
                // The generation can change while suspended in withContext; a stale loop must stop
                // before touching state.
                if (gen != generation) return@launch
                // A skip/stop after the snapshot returned must win: drop this sample rather than
                // write it onto the following track. CAS-write, not set().
                if (_state.value === start) {
                    // Only a playing item completes, so an ended engine while paused keeps its
                    // state.
                    if (engineEnded && start.playing) {
                        finished(gen)
                        return@launch
                    }
                    // Fall back to the stored duration while the engine doesn't report one.
                    val durationMs = if (duration > 0L) duration else start.durationMs
                    // Paused or loading keeps the stored position, so a drifting engine value is
                    // never written. Example: engine 30050 ms, duration 30000 ms gives 30000.
                    val position = if (start.playing && !start.loading) {
                        if (durationMs > 0L) nextPosition.coerceAtMost(durationMs) else nextPosition
                    } else {
                        start.positionMs
                    }
                    // Skipping an unchanged write avoids re-emitting identical state every tick.
                    if (durationMs != start.durationMs || position != start.positionMs) {
                        _state.compareAndSet(start, start.copy(positionMs = position, durationMs = durationMs))
                    }
                }
                // This polls every 100 ms while playing and every 400 ms otherwise.
                delay(if (start.playing) 100L else 400L)
            }
        }
    }
}
