package com.zenmerex.app.ui.chat

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Reply-picking arithmetic for `Ctrl+↑/↓`, as a pure step over the reply-able messages.
 *
 * Stepping past the BOTTOM clears the quoted reply (it returns to the now-empty composer),
 * but stepping past the TOP keeps the current pick.
 *
 * [Candidate.key] is just an opaque identity (the composer compares it back to the quote it
 * set); the screen supplies however it keys a message.
 */
object ReplyPick {

    /**
     * A reply-able message, NEWEST-first to match the inverted list's index 0 = newest.
     * [key] is an opaque identity the caller can compare back; [mine] marks the user's own
     * message — [step] going UP from nothing lands on the newest message that is NOT mine.
     */
    data class Candidate(val key: String, val mine: Boolean)

    /** What [step] resolves to. */
    sealed interface Step {
        /** No change — keep the current pick. */
        data object Keep : Step

        /** Pick this message as the quoted reply. */
        data class Pick(val key: String) : Step

        /** Drop the quote — stepped past the bottom back into the empty composer. */
        data object Clear : Step
    }

    /**
     * Step one reply-able message from [current] in [newestFirst] order.
     *
     * @param newestFirst reply-able messages, newest first.
     * @param current the currently-quoted message's key, or null when nothing is quoted.
     * @param up true to step UP (one older), false to step DOWN (one newer).
     *
     * Stepping UP from nothing (or from a [current] no longer in the list) lands on the newest
     * message that is not [Candidate.mine], else the newest message; stepping DOWN from nothing
     * is a no-op. Stepping DOWN past the newest yields [Step.Clear]; stepping UP past the oldest
     * yields [Step.Keep]. An empty list yields [Step.Keep].
     */
    fun step(newestFirst: List<Candidate>, current: String?, up: Boolean): Step {
        // A null current and a key no longer in the list both become -1, so both take the entry
        // path below.
        val idx = current?.let { c -> newestFirst.indexOfFirst { it.key == c } } ?: -1
        if (idx < 0) {
            // Nothing quoted (or the quoted message is gone): only "up" enters the picker,
            // landing on the newest message from someone else.
            if (!up) return Step.Keep
            // If every message is mine, this falls back to the newest one. An empty list leaves
            // both sides null.
            val other = newestFirst.firstOrNull { !it.mine } ?: newestFirst.firstOrNull()
            // This is reached for an empty list, which yields Keep rather than a pick.
            return other?.let { Step.Pick(it.key) } ?: Step.Keep
        }
        // For example, with [a, b, c] and current b (index 1), up gives 2 → Pick(c) and down gives
        // 0 → Pick(a). Down from a gives -1 → Clear, and up from c gives 3 → Keep.
        val next = if (up) idx + 1 else idx - 1
        return when {
            next < 0 -> Step.Clear // down past the bottom → back to the empty composer
            next > newestFirst.lastIndex -> Step.Keep // up past the top → hold at the oldest
            else -> Step.Pick(newestFirst[next].key)
        }
    }

    /**
     * Decode a reply-picking chord from a key event: true = `Ctrl+↑` (go up to an older
     * message), false = `Ctrl+↓` (down to a newer one), null = not one of them.
     */
    fun direction(e: KeyEvent): Boolean? {
        // Only key-down counts, so the matching key-up of one press does not step a second time.
        if (e.type != KeyEventType.KeyDown) return null
        // This requires exactly Ctrl. Ctrl with Shift, Alt or Meta returns null, leaving those
        // chords to other handlers.
        if (!e.isCtrlPressed || e.isShiftPressed || e.isAltPressed || e.isMetaPressed) return null
        return when (e.key) {
            Key.DirectionUp -> true
            Key.DirectionDown -> false
            else -> null
        }
    }
}
