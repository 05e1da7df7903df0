/*
 * Runs one round-camera recording take at a time and publishes elapsed time, lens, zoom and
 * startup as Compose state. start resets that state, creates a Take and passes it to the backend's
 * open. The backend reports back through opened, progress, finished and failed, while stop and
 * cancel end the take from the UI side. current holds the take the UI controls and finishing holds
 * a stopped take still being saved; start refuses while either is set. Every backend callback
 * returns early once a take is finalized.
 */
package com.zenmerex.app.ui.video

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * Lifecycle shared by every round on-screen camera.
 *
 * One [Take] owns the file, the callbacks and the recording handle.  It is
 * finalized exactly once; later callbacks for it are ignored.
 */
internal abstract class RoundTakes<Handle> : RoundCamera {

    /**
     * Reset to zero by start and updated only by progress for the current take.
     */
    final override var elapsedMs by mutableLongStateOf(0L); private set
    final override var front by mutableStateOf(true); private set
    final override var zoom by mutableFloatStateOf(1f); private set
    final override var maxZoom by mutableFloatStateOf(1f); private set
    /**
     * True from start until the first progress tick, or until the take stops, is cancelled or
     * ends.
     */
    final override var starting by mutableStateOf(false); private set

    protected inner class Take(
        val file: File,
        internal val onFailed: (String) -> Unit,
        internal val onLimit: () -> Unit,
    ) {
        /** Handle of the running recording, set by the backend. */
        var recording: Handle? = null

        /** The take was cancelled, so the partial file is discarded. */
        internal var cancelled = false

        /** Stop was requested. */
        internal var stopped = false
        /**
         * Set by stop and cleared by cancel, so a cancelled take never reports a result.
         */
        internal var done: ((File?) -> Unit)? = null
        internal var finalized = false
        internal var result: File? = null

        /**
         * done is cleared before the call, so a second deliver does nothing and the callback runs
         * at most once.
         */
        internal fun deliver() {
            val callback = done ?: return
            done = null
            callback(result)
        }
    }

    /**
     * Cleared by stop, by cancel, and by failed when the failing take is current.
     */
    protected var current: Take? = null; private set
    /**
     * Set only when stop finds a recording handle, and cleared when finished or failed closes that
     * take.
     */
    private var finishing: Take? = null
    /**
     * Zoom remembered per lens, keyed by the front flag, and emptied on every start.
     */
    private val zooms = HashMap<Boolean, Float>()

    final override fun start(file: File, onFailed: (String) -> Unit, onLimit: () -> Unit) {
        if (!available) {
            onFailed("На телефоне нет фронтальной камеры")
            return
        }
        permissionProblem()?.let {
            onFailed(it)
            return
        }
        if (current != null || finishing != null) {
            onFailed("Подождите секунду: предыдущее видеосообщение ещё сохраняется")
            return
        }
        val take = Take(file, onFailed, onLimit)
        current = take
        elapsedMs = 0L
        front = true
        starting = true
        zooms.clear()
        zoom = 1f
        maxZoom = 1f
        // open runs last, so the backend sees the state already reset.
        open(take)
    }

    final override fun turn() {
        val take = current ?: return
        if (!canTurn) return
        front = !front
        zoom = zoomOf(front)
        // maxZoom stays at 1 until zoomLimit reports the new lens, and zoomTo ignores requests
        // until then.
        maxZoom = 1f
        turnTo(take, front)
    }

    /** Returns a message when a needed permission is missing, otherwise null. */
    protected abstract fun permissionProblem(): String?
    protected abstract fun open(take: Take)
    protected abstract fun turnTo(take: Take, front: Boolean)
    protected abstract fun stopRecording(take: Take)
    protected abstract fun abort(take: Take)
    protected abstract fun release()

    protected abstract fun askAccess(then: (RecordTrouble?) -> Unit)

    final override fun withAccess(then: (RecordTrouble?) -> Unit) {
        if (!available) {
            then(RecordTrouble.CameraMissing)
            return
        }
        askAccess(then)
    }

    protected fun zoomOf(front: Boolean): Float = zooms[front] ?: 1f

    protected fun zoomLimit(front: Boolean, max: Float) {
        // A limit for a lens that is no longer selected is ignored.
        if (front != this.front) return
        // For example, a saved zoom of 3 with a reported max of 2 gives zoom 2, and a max of 8 is
        // capped at 5.
        val ceiling = max.coerceIn(1f, 5f)
        maxZoom = ceiling
        val value = zoomOf(front).coerceIn(1f, this.maxZoom)
        zooms[front] = value
        zoom = value
    }

    final override fun zoomTo(factor: Float) {
        val take = current ?: return
        if (maxZoom <= 1f) return
        val value = factor.coerceIn(1f, this.maxZoom)
        // An unchanged value skips the backend call.
        if (value == zoom) return
        zooms[front] = value
        zoom = value
        applyZoom(take, value)
    }

    protected abstract fun applyZoom(take: Take, factor: Float)

    /**
     * Returns whether the backend should go on. A take stopped or cancelled while opening is
     * finalized here with a null result.
     */
    protected fun opened(take: Take): Boolean {
        if (take.finalized) return false
        if (take.cancelled || take.stopped) {
            // Stopped or cancelled before the camera finished opening.
            take.finalized = true
            take.deliver()
            return false
        }
        return true
    }

    protected fun progress(take: Take, ms: Long) {
        if (current == take) {
            elapsedMs = ms
            starting = false
        }
    }

    /** Closes the take; [limit] tells that recording ended at its size or time limit. */
    protected fun finished(take: Take, written: Boolean, limit: Boolean = false) {
        if (take.finalized) return
        // A take counts as saved only if it was not cancelled, the backend says it was written,
        // and the file is not empty.
        if (!take.cancelled && written && take.file.length() > 0) {
            take.recording = null
            take.finalized = true
            take.result = take.file
            if (finishing == take) finishing = null
            // Guards keep a late callback from an older take from clearing starting or releasing
            // the camera while a newer take is current.
            if (current == take || current == null) starting = false
            if (current == null || current == take) release()
            if (take.done != null) take.deliver()
            else if (limit && current == take) take.onLimit()
            return
        }

        // A failed write of the still-running current take is reported as a failure, which also
        // clears current.
        if (!take.cancelled && take.done == null && current == take) {
            failed(take, "Видеосообщение не записалось")
            return
        }

        // Cancelled or stopped takes without a usable file are discarded and deliver null.
        take.recording = null
        take.finalized = true
        take.result = null
        take.file.delete()
        if (finishing == take) finishing = null
        if (current == take || current == null) starting = false
        if (current == null || current == take) release()
        if (take.done != null) take.deliver()
    }

    protected fun failed(take: Take, why: String) {
        if (take.finalized) return
        if (current == take) current = null
        if (finishing == take) finishing = null
        if (current == null) starting = false
        take.recording = null
        take.finalized = true
        take.result = null
        take.file.delete()
        if (current == null) release()
        // A pending stop receives null instead of a message, and a cancelled take gets neither.
        if (take.done != null) take.deliver() else if (!take.cancelled) take.onFailed(why)
    }

    final override fun stop(onDone: (File?) -> Unit) {
        val take = current
        if (take == null) {
            onDone(null)
            return
        }
        current = null
        starting = false
        take.done = onDone
        take.stopped = true
        // A finalized take delivers now, and a recording one waits for finished. A take still
        // opening gets its result from opened.
        when {
            take.finalized -> take.deliver()
            take.recording != null -> {
                finishing = take
                stopRecording(take)
            }
        }
    }

    final override fun cancel() {
        val take = current ?: return
        current = null
        starting = false
        take.cancelled = true
        take.done = null
        // A file that was already saved is deleted as well.
        if (take.recording != null) abort(take) else release()
        if (take.finalized) take.result?.delete()
    }
}
