package com.zenmerex.app.core.player

import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.notify.ForegroundChat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The single playback state behind the player surfaces.
 *
 * The state is a flow, so every surface reflects the same playback; the
 * play/pause/progress/queue/auto-next/focus wiring lives here once.
 */
object NowPlaying {
    private const val TAG = "Player"
    private const val KNOWN = 60
    private const val KNOWN_COVER_BYTES = 300 * 1024

    internal val _state = MutableStateFlow<NowState?>(null)
    val state: StateFlow<NowState?> = _state

    /** Tags already extracted for each item, keyed by item id. */
    internal val _known = MutableStateFlow<Map<String, AudioTags.Info>>(emptyMap())
    val known: StateFlow<Map<String, AudioTags.Info>> = _known

    /** The music queue with its order, repeat and shuffle settings. */
    internal val _music = MutableStateFlow(MusicQueueState())
    val music: StateFlow<MusicQueueState> = _music
    private var canonicalMusic: List<PlayItem> = emptyList()
    private var shuffledIds: List<String> = emptyList()

    /** Which cache version each completed tag extraction describes. */
    internal val knownVersions = mutableMapOf<String, String>()

    /**
     * Which player chrome should be on screen.
     *
     * Values are opaque to this class.
     */
    val playerShown = MutableStateFlow<Any?>(null)

    /** Engine factory, set by [install]. */
    private var newEngine: (() -> PlayerEngine)? = null
    private var newRoundEngine: (() -> PlayerEngine)? = null
    internal var files: PlayFiles? = null
    /** Remembered playback speeds; set by [install]. */
    private var speeds: SpeedStore? = null

    val installed: Boolean get() = newEngine != null

    /**
     * Main.immediate runs launched work at once when already on the main thread, so state
     * mutations stay on main and in call order.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One worker thread, so engine stop, pause, resume, seek, speed, close and file wipes never
     * overlap and run in the order they were launched.
     */
    internal val engineThread = Dispatchers.IO.limitedParallelism(1)

    internal var engine: PlayerEngine? = null
    internal var roundEngine: PlayerEngine? = null
    private var job: Job? = null
    private var ticker: Job? = null
    private var pendingNext: Job? = null
    private var sourceWatch: Job? = null
    internal var sourceLoad: Job? = null
    private var musicSource: MusicSource? = null
    /**
     * Same idea for the music source: watch and load jobs carry the value, and binding, switching
     * rooms or closing bumps it.
     */
    internal var sourceGeneration = 0L
    private var sourceResolver: ((ChatRef) -> MusicSource?)? = null
    internal var queue: List<PlayItem> = emptyList()
    private var index = -1
    /**
     * Bumped by play, close and preview; async work carries the value it started with and compares
     * it, so callbacks from a replaced playback become no-ops.
     */
    internal var generation = 0L

    /** Resolves the music source of a room. */
    fun installMusicSources(resolve: (ChatRef) -> MusicSource?) {
        sourceResolver = resolve
    }

    /** Hidden state for the system player, following [state]. */
    fun systemHidden(): Flow<Boolean> = state
        .map { systemHiddenMap(it) }
        .distinctUntilChanged()
        .flatMapLatest { systemHiddenFlatMap(it) }

    fun command(command: PlayerCommand) {
        // While the app lock hides content, system commands are ignored entirely.
        if (AppLock.current?.contentHidden() == true) return
        when (command) {
            PlayerCommand.Play -> resume()
            PlayerCommand.Pause -> pause()
            PlayerCommand.Toggle ->
                if (state.value?.playing == true) pause() else resume()
            PlayerCommand.Next -> next()
            PlayerCommand.Previous -> previous()
            PlayerCommand.Stop -> close()
        }
    }

    /** Seeks only while unlocked and while [expected] still names the current playback. */
    fun systemSeek(ms: Long, expected: PlaybackIdentity? = state.value?.playbackIdentity) {
        val current = state.value ?: return
        // Identity is compared by reference, so a PlaybackIdentity created for a new revision
        // rejects seeks aimed at the old one even with equal fields.
        if (expected == null || expected !== current.playbackIdentity ||
            expected.source != current.item.source ||
            expected.revision != current.item.cacheKey
        ) return
        if (AppLock.current?.contentHidden() == true) return
        seekTo(ms)
    }

    fun dispatchSystemSeek(ms: Long, dispatch: (() -> Unit) -> Unit) {
        // Captured before dispatch, so a seek that arrives after the track changed is dropped in
        // systemSeek.
        val expected = state.value?.playbackIdentity
        dispatch { systemSeek(ms, expected) }
    }

    /** Interrupts the running playback. */
    fun interrupt() {
        scope.launch { interruptNow() }
    }

    fun bindMusic(source: MusicSource) {
        // Rebinding the same room keeps the running watch instead of restarting it.
        if (musicSource?.chat == source.chat) return
        sourceWatch?.cancel()
        sourceLoad?.cancel()
        musicSource = source; sourceGeneration++
        val gen = sourceGeneration
        sourceWatch = scope.launch { watchMusic(source, gen) }
    }

    fun loadMusic() {
        val source = musicSource ?: return
        // At most one load runs at a time; a second call while one is active does nothing.
        if (sourceLoad?.isActive == true) return
        val gen = sourceGeneration
        sourceLoad = scope.launch { loadMusicSource(source, gen) }
    }

    /** Refreshes the music of [chat] and re-anchors the current track in the rebuilt queue. */
    fun updateMusic(chat: ChatRef, items: List<PlayItem>) {
        if (musicSource?.chat != chat) return
        val playing = state.value?.item
        // A track from another room is playing, so this room's list must not replace its queue.
        if (playing?.source != null && playing.source != chat) return
        canonicalMusic = items
            .filter { it.kind == PlayKind.Music && it.source == chat }
            .distinctBy { it.id }
        rebuildMusic()

        val current = state.value
        if (current?.item?.kind != PlayKind.Music || current.item.source != chat) return
        val newIndex = queue.indexOfFirst { it.id == current.item.id }
        if (newIndex < 0 || !queue[newIndex].available()) {
            pause()
            _state.update { it?.copy(error = "Трек больше недоступен") }
            return
        }

        // A changed cache key means the file was replaced: stop and ask before
        // playing the new version.
        val revisionChanged = current.item.cacheKey != queue[newIndex].cacheKey
        // The old tags and the cached extraction version are dropped, so the new file is read
        // again.
        if (revisionChanged) {
            pause()
            _known.update { it - current.item.id }
            knownVersions.remove(current.item.id)
        }
        index = newIndex
        _state.update { st ->
            st?.copy(
                item = queue[newIndex],
                // Tags describe the old file after a revision.
                tags = if (revisionChanged) null else st.tags,
                hasPrevious = previousIndex() >= 0,
                hasNext = nextIndex() >= 0,
                error = if (revisionChanged)
                    "Файл изменён. Нажмите «Слушать», чтобы открыть новую версию."
                else st.error,
                playbackIdentity = if (revisionChanged)
                    PlaybackIdentity(queue[newIndex].source, queue[newIndex].cacheKey)
                else st.playbackIdentity,
            )
        }
    }

    fun setMusicOrder(order: MusicOrder) {
        _music.update { it.copy(order = order) }
        rebuildMusic()
    }
    fun setMusicRepeat(repeat: MusicRepeat) {
        _music.update { it.copy(repeat = repeat) }
        refreshNeighbours()
    }
    fun setMusicShuffle(shuffle: Boolean) {
        // Setting the current value returns early, so the existing shuffled order is preserved.
        if (shuffle == _music.value.shuffle) return
        shuffledIds = if (shuffle) canonicalMusic.map { it.id }.shuffled() else emptyList()
        _music.update { it.copy(shuffle = shuffle) }
        rebuildMusic()
    }
    private fun rebuildMusic() {
        val s = _music.value
        var items = canonicalMusic.sortedWith(if (s.order == MusicOrder.NewestFirst)
            compareByDescending<PlayItem> { it.at } else compareBy<PlayItem> { it.at })
        if (s.shuffle) {
            val live = items.map { it.id }.toSet()
            // Keeps the shuffled order of ids still present and appends new ids in sorted order;
            // e.g. shuffled [c,a,b] with items now [a,b,d] gives [a,b,d].
            shuffledIds = shuffledIds.filter { it in live } + items.map { it.id }.filterNot { it in shuffledIds }
            val byId = items.associateBy { it.id }
            items = shuffledIds.mapNotNull { byId[it] }
        }
        _music.value = s.copy(items = items)
        if (_state.value?.item?.kind == PlayKind.Music) {
            queue = items
            val playingId = _state.value?.item?.id
            // -1 when the playing item is no longer in the list, which clears both neighbour
            // flags.
            index = items.indexOfFirst { it.id == playingId }
            refreshNeighbours()
        }
    }
    private fun refreshNeighbours() {
        _state.update { it?.copy(hasPrevious = previousIndex() >= 0, hasNext = nextIndex() >= 0) }
    }
    fun selectMusic(id: String) {
        val items = _music.value.items
        val at = items.indexOfFirst { it.id == id }
        if (at >= 0) play(items, at)
    }

    /** Wire a fresh engine. [engine] is a factory for the playback engine. */
    fun install(engine: () -> PlayerEngine, files: PlayFiles, speeds: SpeedStore?) {
        newEngine = engine
        this.files = files
        this.speeds = speeds
    }

    /** Swap the file store without an install; valid only while nothing is loaded. */
    fun accountFiles(files: PlayFiles) {
        // Throws IllegalStateException while any item is loaded or previewed.
        check(_state.value == null)
        this.files = files
    }

    /** Wire the engine used for rounds. */
    fun installRounds(engine: () -> PlayerEngine) {
        newRoundEngine = engine
    }

    /** Voice and rounds share one speed setting. */
    private fun speedKind(kind: PlayKind): PlayKind =
        if (kind == PlayKind.Round) PlayKind.Voice else kind

    fun speedOf(kind: PlayKind): Float = PlaybackSpeed.clamp(speeds?.speed(speedKind(kind)) ?: 1f)

    internal fun engineOf(kind: PlayKind): PlayerEngine? =
        if (kind == PlayKind.Round) roundEngine else engine

    /** True when [id] is the queue item that is currently loaded. */
    fun isCurrent(id: String): Boolean = _state.value?.item?.id == id

    /** True when the item's bytes are cached. */
    fun hasCopy(item: PlayItem): Boolean = files?.cached(item.cacheKey) != null

    /** Tap toggles: start this item, pause, or resume depending on current state. */
    fun toggle(id: String, queue: () -> List<PlayItem>, startMs: Long = 0L) {
        val now = _state.value
        when {
            // A failed current item falls through to the else branch and is played again from the
            // queue.
            now?.item?.id == id && now.error == null -> when {
                // Loading counts as playing, so a tap during loading pauses.
                now.playing || now.loading -> pause()
                else -> resume()
            }
            else -> {
                val q = queue()
                val idx = q.indexOfFirst { it.id == id }
                if (idx >= 0) play(q, idx, startMs)
            }
        }
    }

    /** Start [queue][at] from [startMs]. */
    fun play(queue: List<PlayItem>, at: Int, startMs: Long = 0L) {
        val item = queue.getOrNull(at) ?: return
        // Rounds play in their own engine.
        val eng = if (item.kind == PlayKind.Round) newRoundEngine else newEngine
        eng ?: return
        // Playing an item from another room drops the bound source and bumps its generation, so
        // its pending watch and load results are ignored.
        if (musicSource != null && musicSource?.chat != item.source) { sourceGeneration++; sourceWatch?.cancel(); sourceLoad?.cancel(); musicSource = null; _music.update { it.copy(loading = false, error = null) } }
        // Duplicated ids keep their first occurrence; index is looked up in the deduplicated list.
        this.queue = queue.distinctBy { it.id }
        index = this.queue.indexOfFirst { it.id == item.id }
        // Music plays through the music queue, so its order, shuffle and repeat apply.
        if (item.kind == PlayKind.Music) {
            canonicalMusic = this.queue.filter { it.kind == PlayKind.Music }
            rebuildMusic()
            // The queue becomes the music list only, so any non-music items passed in are not part
            // of it.
            this.queue = _music.value.items
            index = this.queue.indexOfFirst { it.id == item.id }
        }
        val gen = ++generation
        // Take media focus; losing it pauses this player.
        MediaFocus.take(this) { pause() }
        job?.cancel()
        ticker?.cancel()
        pendingNext?.cancel()
        pendingNext = null
        // Runs on the engine thread ahead of any engine work launched later from this playback.
        scope.launch(engineThread) { stopEngines() }

        val speed = speedOf(item.kind)
        _state.value = NowState(
            item = item, playing = true, loading = true, positionMs = startMs.coerceAtLeast(0),
            durationMs = item.durationMs, speed = speed,
            tags = _known.value[item.id]?.takeIf { knownVersions[item.id] == item.cacheKey },
            hasPrevious = previousIndex() >= 0, hasNext = nextIndex() >= 0,
        )
        // Bind the room's full music list when playing music from another room.
        if (item.kind == PlayKind.Music && musicSource?.chat != item.source) {
            val source = item.source?.let { room ->
                val resolve = sourceResolver
                resolve?.invoke(room)
            }
            if (source != null) { bindMusic(source); loadMusic() }
        }

        job = scope.launch {
            playItem(gen, item, eng, speed, startMs)
        }
    }

    internal fun fail(gen: Long, why: String) {
        _state.update { it?.copy(playing = false, loading = false, error = "Не удалось воспроизвести: $why") }
        // dropFailed gets the generation so it can tell whether this playback is still current.
        scope.launch { dropFailed(gen) }
    }

    internal fun tick(gen: Long) {
        ticker?.cancel()
        ticker = scope.launch { tickPosition(gen) }
    }

    private fun finished(gen: Long) {
        if (gen != generation) return
        // Repeat One replays the same index from the start.
        if (state.value?.item?.kind == PlayKind.Music && _music.value.repeat == MusicRepeat.One) {
            play(queue, index)
            return
        }
        // The last track ended while the room's music is still loading; advancing
        // is left to the pending job.
        if (state.value?.item?.kind == PlayKind.Music && sourceLoad?.isActive == true && index == queue.lastIndex) {
            _state.update { it?.copy(playing = false, positionMs = it.durationMs) }
            // pause, resume and seekTo cancel this job, so a user action wins over the deferred
            // advance.
            pendingNext = scope.launch { awaitMoreMusic(gen) }
            return
        }
        val target = nextIndex()
        if (target >= 0) {
            play(queue, target)
            return
        }
        close()
    }

    /**
     * Two playback classes: music and everything else, so voice and rounds advance into each other
     * but never into music.
     */
    private fun together(a: PlayKind, b: PlayKind) = (a == PlayKind.Music) == (b == PlayKind.Music)

    internal fun nextIndex(): Int {
        var candidate = queue.getOrNull(index)?.kind ?: return -1
        for (i in index + 1 until queue.size) {
            if (together(queue[i].kind, candidate)) return i
        }
        // Wraps to the first music item only under Repeat All; other kinds never wrap.
        if (candidate == PlayKind.Music && _music.value.repeat == MusicRepeat.All) {
            return queue.indexOfFirst { it.kind == PlayKind.Music }
        }
        return -1
    }

    private fun previousIndex(): Int {
        val candidate = queue.getOrNull(index)?.kind ?: return -1
        for (i in index - 1 downTo 0) {
            if (together(queue[i].kind, candidate)) return i
        }
        // Mirrors nextIndex: wraps to the last music item under Repeat All.
        if (candidate == PlayKind.Music && _music.value.repeat == MusicRepeat.All) {
            return queue.indexOfLast { it.kind == PlayKind.Music }
        }
        return -1
    }

    /** Pause the current item. */
    fun pause() {
        pendingNext?.cancel()
        pendingNext = null
        val now = _state.value ?: return
        _state.value = now.copy(playing = false)
        val gen = generation
        scope.launch(engineThread) { pauseEngine(gen, now) }
    }

    fun resume() {
        // A user action supersedes a pending auto-advance.
        pendingNext?.cancel()
        pendingNext = null
        val now = _state.value ?: return
        if (!now.item.available()) { pause(); _state.update { it?.copy(error = "Трек больше недоступен") }; return }
        // A failed item is reopened from where it stopped.
        if (now.error != null) { play(queue, index, now.positionMs); return }
        MediaFocus.take(this) { pause() }
        _state.value = now.copy(playing = true)

        // While still loading, only the flag changes; the engine is not told.
        if (!now.loading) {
            val gen = generation
            scope.launch(engineThread) { resumeEngine(gen, now) }
        }
    }

    /** Jump to [ms]; a failed item is reopened there. */
    fun seekTo(ms: Long) {
        pendingNext?.cancel()
        pendingNext = null
        val now = _state.value ?: return
        // A duration of 0 is treated as unknown, so only the lower bound applies; e.g. duration
        // 60000 and ms 75000 gives 60000.
        val clamped = if (now.durationMs > 0) ms.coerceIn(0, now.durationMs) else ms.coerceAtLeast(0)
        _state.value = now.copy(positionMs = clamped)

        // During loading only the shown position moves; the engine is not told.
        if (!now.loading && now.error == null) {
            val gen = generation
            scope.launch(engineThread) { seekEngine(gen, now, clamped) }
        } else if (now.error != null) {
            // A failed item is reopened at the new position.
            play(queue, index, clamped)
        }
    }

    /** Snap [speed] to the ladder, apply it to the running session and remember it. */
    fun setSpeed(speed: Float) {
        val now = _state.value ?: return
        val kind = now.item?.kind ?: return
        val snapped = PlaybackSpeed.clamp(speed)
        // Stored under the shared kind, so a round speed is remembered as the voice speed.
        speeds?.setSpeed(speedKind(kind), snapped)
        _state.value = now.copy(speed = snapped)
        scope.launch(engineThread) { setEngineSpeed(kind, snapped) }
    }

    /** Step to the next speed on the ladder. */
    fun cycleSpeed() {
        val now = _state.value ?: return
        setSpeed(PlaybackSpeed.next(now.speed))
    }

    /** Advance to the next item of the same playback class. */
    fun next() {
        val target = nextIndex()
        if (target >= 0) {
            play(queue, target)
            return
        }
    }

    /** Restart the item, or step to the previous one near the start. */
    fun previous() {
        val now = _state.value ?: return
        val target = previousIndex()
        // Within the first 3 s with a previous item it steps back; e.g. at 2500 ms it plays the
        // previous item, at 10000 ms it restarts this one.
        if (now.positionMs <= 3000L && target >= 0) {
            play(queue, target)
            return
        }
        seekTo(0)
    }

    /**
     * Restore playback state for display only, without touching the engine or
     * loading anything.
     */
    fun preview(
        state: NowState?,
        known: Map<String, AudioTags.Info> = emptyMap(),
        music: List<PlayItem> = emptyList(),
    ) {
        // Makes in-flight callbacks stale without touching engines or media focus.
        generation++
        job?.cancel()
        ticker?.cancel()
        pendingNext?.cancel()
        pendingNext = null
        sourceGeneration++; sourceWatch?.cancel(); sourceLoad?.cancel(); musicSource = null
        _state.value = state
        _known.value = known
        canonicalMusic = music.ifEmpty {
            listOfNotNull(state?.item?.takeIf { it.kind == PlayKind.Music })
        }
        // Repeat and shuffle return to defaults; only the items are restored.
        _music.value = MusicQueueState(items = canonicalMusic)
    }

    /** Account wipe: engine close and file deletion share one thread. */
    fun forget() {
        // Taken before close, which cancels it; the job may still be finishing and writing files.
        val finish = job
        close()
        sourceResolver = null
        _known.value = emptyMap()
        knownVersions.clear()
        // Wipe now and again once the running load has finished.
        files?.let { f -> val wipe: () -> Unit = { scope.launch(engineThread) { forgetWipe(f) } }; wipe(); finish?.invokeOnCompletion { wipe() } }
    }

    /** Stop and forget everything. */
    fun close() {
        generation++
        job?.cancel()
        ticker?.cancel()
        pendingNext?.cancel()
        pendingNext = null
        _state.value = null
        queue = emptyList()
        index = -1
        sourceGeneration++; sourceWatch?.cancel(); sourceLoad?.cancel(); musicSource = null
        canonicalMusic = emptyList(); shuffledIds = emptyList()
        _music.value = MusicQueueState()
        // Gives up media focus so the loss callback registered by play and resume no longer
        // applies.
        MediaFocus.release(this)
        scope.launch(engineThread) { closeEngine() }
    }


/**
 * The app-scoped "now playing" controller.
 */
    /**
     * True while something is loaded and playback should be masked: the lock is engaged, or the
     * lock reports that its content is hidden. Idle playback is never masked.
     */
    private fun systemHiddenMap(s: NowState?): Boolean = s != null

    private fun systemHiddenFlatMap(active: Boolean): Flow<Boolean> =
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

    /** Samples the engine until the generation changes, writing position and duration into the state. */
    private fun CoroutineScope.tickPosition(gen: Long) {
        launch {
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
