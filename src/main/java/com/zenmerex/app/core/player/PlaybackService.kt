/*
 * Runs a foreground service that mirrors the shared NowPlaying state into a MediaSession and a
 * media-style notification, and turns session callbacks and notification button intents into
 * player commands. follow() starts the service each time the state switches to playing. Each
 * onStartCommand handles the intent's action, calls startForeground, and launches one collector
 * that combines the state with the hidden-content flag. The collector pushes metadata, playback
 * state and the notification, with cached keys so that cover decoding and notify run only when the
 * displayed content changes. When the state turns null the service removes its notification and
 * stops; onDestroy cancels the collector and releases the session.
 */
package com.zenmerex.app.core.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.IBinder
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.core.content.ContextCompat
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.ui.people.decodeImageBytes
import com.zenmerex.shared.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Служба переднего плана с [MediaSession]: пока играет плеер, даёт
 * уведомление с управлением и медиакнопки. Запускается из [follow] и сама
 * останавливается, когда состояние [NowPlaying.state] стало null.
 */
class PlaybackService : Service() {
    /**
     * Created in onCreate, which runs before any onStartCommand, so both the collector and build()
     * can read it, build() for the session token.
     */
    lateinit var session: MediaSession

    /**
     * The Main dispatcher keeps session and notification calls on the main thread; only cover
     * decoding moves to IO. onDestroy cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Notification buttons re-deliver intents to the same instance. This guard keeps repeated
     * starts from launching a second collector. It is never reset.
     */
    private var watching: Job? = null
    /**
     * The last decoded cover, shared by the collector, which sets it, and build(), which uses it
     * as the large icon. It is null when content is hidden or there is no cover.
     */
    private var artwork: Bitmap? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSession(this, "ZenmeRex player").apply {
            // Transport controls from the system map one-to-one onto NowPlaying commands. Seeking
            // goes through systemSeek instead.
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = NowPlaying.command(PlayerCommand.Play)
                override fun onPause() = NowPlaying.command(PlayerCommand.Pause)
                override fun onStop() = NowPlaying.command(PlayerCommand.Stop)
                override fun onSkipToNext() = NowPlaying.command(PlayerCommand.Next)
                override fun onSkipToPrevious() = NowPlaying.command(PlayerCommand.Previous)
                override fun onSeekTo(pos: Long) = NowPlaying.systemSeek(pos)
            })
        }
    }

    @Suppress("ReturnCount")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Button taps arrive here as PendingIntents built by action(). The start from follow() has
        // no action and skips this block, and unknown actions are ignored.
        intent?.action?.let { action ->
            when (action) {
                ACTION_TOGGLE -> NowPlaying.command(PlayerCommand.Toggle)
                ACTION_NEXT -> NowPlaying.command(PlayerCommand.Next)
                ACTION_PREVIOUS -> NowPlaying.command(PlayerCommand.Previous)
                ACTION_CLOSE -> NowPlaying.command(PlayerCommand.Stop)
            }
        }
        val initial = NowPlaying.state.value
        // startForeground runs on every start, even with a null state, because the service is
        // launched through startForegroundService; build(null) supplies a placeholder.
        runCatching {
            startForeground(
                NOTIFICATION_ID,
                build(initial),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
        }.onFailure {
            // Выйти на передний план не удалось: служба без него не нужна.
            stopSelf()
            // onFailure is inline, so this return leaves onStartCommand itself.
            return START_NOT_STICKY
        }
        if (initial == null) {
            // Состояние уже сброшено: уведомлять не о чем, сразу снимаем
            // foreground-статус.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        if (watching == null) {
            watching = scope.launch {
                // These keys are compared with List equality, element by element.
                var lastMetadata: List<Any?>? = null
                var lastNotice: List<Any?>? = null
                // Emits a pair whenever either the state or the hidden flag changes.
                combine(
                    NowPlaying.state,
                    NowPlaying.systemHidden(),
                ) { state, hidden -> state to hidden }
                    .collect { (state, hidden) ->
                        if (state == null) {
                            // The collector keeps running after this; only onDestroy cancelling
                            // the scope ends it.
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                            return@collect
                        }
                        // Со скрытым содержимым сессия неактивна.
                        session.isActive = !hidden
                        val displayTitle = if (hidden) "ZenmeRex" else state.title
                        val displaySubtitle = if (hidden) {
                            ""
                        } else {
                            state.tags?.artist.orEmpty()
                        }
                        // The cover is a ByteArray, which List equality compares by reference. A
                        // new array holding the same bytes therefore still counts as a change and
                        // is decoded again.
                        val key = listOf(
                            state.item.id,
                            displayTitle,
                            displaySubtitle,
                            state.durationMs,
                            state.tags?.cover,
                            hidden,
                        )
                        if (key != lastMetadata) {
                            // The cover is decoded off the main thread at ARTWORK_PX. The result
                            // is null when content is hidden, there is no cover, or decoding
                            // returns nothing.
                            val bitmap = if (hidden) null else state.tags?.cover?.let { bytes ->
                                withContext(Dispatchers.IO) {
                                    decodeImageBytes(bytes, ARTWORK_PX)?.asAndroidBitmap()
                                }
                            }
                            // Пока обложка декодировалась, состояние могло
                            // смениться: устаревшие мета-данные не ставим.
                            val current = NowPlaying.state.value
                            // Each of these checks drops the whole emission, including the
                            // playback state and notify below, and leaves lastMetadata unchanged,
                            // so a later emission with this key is tried again. The cover is
                            // matched by reference, and the hidden flag is re-read from AppLock.
                            if (current == null || current.item.id != state.item.id) return@collect
                            if (current.tags?.cover !== state.tags?.cover) return@collect
                            if ((AppLock.current?.contentHidden() ?: false) != hidden) return@collect
                            artwork = bitmap
                            lastMetadata = key
                            session.setMetadata(
                                MediaMetadata.Builder()
                                    .putString(MediaMetadata.METADATA_KEY_TITLE, displayTitle)
                                    .putString(MediaMetadata.METADATA_KEY_ARTIST, displaySubtitle)
                                    .putLong(MediaMetadata.METADATA_KEY_DURATION, state.durationMs)
                                    .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork)
                                    .build(),
                            )
                        }
                        // Hidden content leaves the mask at 0, so the session offers no controls.
                        // For example, if content is visible and hasNext is false, the mask is
                        // PLAY, PAUSE, PLAY_PAUSE, STOP, SKIP_TO_PREVIOUS and SEEK_TO.
                        var actions = 0L
                        if (!hidden) {
                            actions = actions or PlaybackState.ACTION_PLAY or
                                PlaybackState.ACTION_PAUSE or
                                PlaybackState.ACTION_PLAY_PAUSE or
                                PlaybackState.ACTION_STOP
                            // Одиночное произнесение не показывает и Next.
                            if (state.hasNext) actions = actions or PlaybackState.ACTION_SKIP_TO_NEXT
                            actions = actions or PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                                PlaybackState.ACTION_SEEK_TO
                        }
                        // Loading takes precedence over playing. The speed is 0 when not playing,
                        // so the system does not advance the position on its own.
                        session.setPlaybackState(
                            PlaybackState.Builder()
                                .setActions(actions)
                                .setState(
                                    when {
                                        state.loading -> PlaybackState.STATE_BUFFERING
                                        state.playing -> PlaybackState.STATE_PLAYING
                                        else -> PlaybackState.STATE_PAUSED
                                    },
                                    state.positionMs,
                                    if (state.playing) state.speed else 0f,
                                )
                                .build(),
                        )
                        // Уведомление пересобирается только при смене того,
                        // что в нём показано, а не на каждом тике позиции.
                        val notice = listOf(
                            state.item.id,
                            state.playing,
                            state.loading,
                            displayTitle,
                            displaySubtitle,
                            state.hasNext,
                            state.hasPrevious,
                            hidden,
                            artwork,
                        )
                        // The key leaves out positionMs, so position ticks do not rebuild the
                        // notification. The artwork Bitmap is compared by identity, so each newly
                        // decoded cover triggers one rebuild.
                        if (notice != lastNotice) {
                            lastNotice = notice
                            // Failures from notify are swallowed.
                            runCatching {
                                getSystemService(NotificationManager::class.java)
                                    .notify(NOTIFICATION_ID, build(state))
                            }
                        }
                    }
            }
        }
        // The system does not recreate the service after it is killed. The next switch to playing
        // in follow() starts it again.
        return START_NOT_STICKY
    }

    /**
     * Request codes 1 to 5 keep the PendingIntents separate. The close action exists twice, once
     * with code 2 for the button and once with code 3 for the delete intent.
     */
    private fun action(name: String, code: Int): PendingIntent = PendingIntent.getService(
        this,
        code,
        Intent(this, PlaybackService::class.java).setAction(name),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Builds the notification. It makes sure the channel exists first, on every call.
     */
    private fun build(state: NowState?): Notification {
        ensureChannel(this)
        if (state == null) {
            // Заглушка для startForeground, когда играть уже нечего.
            return Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_agent)
                .setContentTitle("ZenmeRex")
                .build()
        }
        // Opens MainActivity when the notification body is tapped.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val toggle = Notification.Action.Builder(
            Icon.createWithResource(
                this,
                if (state.playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
            ),
            if (state.playing) "Пауза" else "Слушать",
            action(ACTION_TOGGLE, 1),
        ).build()
        // Read straight from AppLock at build time rather than taken from the combined flow.
        val hidden = AppLock.current?.contentHidden() == true
        val close = Notification.Action.Builder(
            Icon.createWithResource(this, android.R.drawable.ic_menu_close_clear_cancel),
            "Закрыть",
            action(ACTION_CLOSE, 2),
        ).build()
        // The visible text uses state.subtitle, while the session metadata uses the tag artist.
        // When content is hidden, the text comes from the item kind instead.
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_agent)
            .setContentTitle(if (hidden) "ZenmeRex" else state.title)
            .setContentText(if (hidden) state.item.kind.playing() else state.subtitle ?: "ZenmeRex")
            // На экране блокировки показывается только публичная версия.
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(
                Notification.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_agent)
                    .setContentTitle("ZenmeRex")
                    .setContentText(state.item.kind.playing())
                    .build(),
            )
            .setContentIntent(open)
            .setOngoing(state.playing)
            .setOnlyAlertOnce(true)
            // Свайп уведомления = «закрыть».
            .setDeleteIntent(action(ACTION_CLOSE, 3))
        // When content is hidden, the notification gets no large icon, no actions and no
        // MediaStyle.
        if (!hidden) {
            builder
                .setLargeIcon(artwork)
                .addAction(
                    Notification.Action.Builder(
                        Icon.createWithResource(this, android.R.drawable.ic_media_previous),
                        "Предыдущее",
                        action(ACTION_PREVIOUS, 4),
                    ).build(),
                )
                .addAction(toggle)
                .addAction(
                    Notification.Action.Builder(
                        Icon.createWithResource(this, android.R.drawable.ic_media_next),
                        "Следующее",
                        action(ACTION_NEXT, 5),
                    ).build(),
                )
                .addAction(close)
                .setStyle(
                    Notification.MediaStyle()
                        .setMediaSession(session.sessionToken)
                        .setShowActionsInCompactView(0, 1, 2),
                )
        }
        return builder.build()
    }

    /**
     * The service cannot be bound; it is controlled only through start intents and the session.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The scope is cancelled first so the collector cannot touch the session after it is
        // released.
        scope.cancel()
        session.isActive = false
        session.setCallback(null)
        session.release()
        artwork = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "player"
        /**
         * startForeground and notify share this id, so each update replaces the same notification.
         */
        private const val NOTIFICATION_ID = 7503
        private const val ACTION_TOGGLE = "com.zenmerex.player.TOGGLE"
        private const val ACTION_NEXT = "com.zenmerex.player.NEXT"
        private const val ACTION_PREVIOUS = "com.zenmerex.player.PREVIOUS"
        private const val ACTION_CLOSE = "com.zenmerex.player.CLOSE"
        // Размер, под который декодируется обложка.
        private const val ARTWORK_PX = 256

        private fun ensureChannel(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java)
            // The channel is created only when missing, so an existing channel keeps its current
            // settings.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        "Плеер",
                        NotificationManager.IMPORTANCE_LOW,
                    ).apply {
                        description = "Голосовые и музыка, пока приложение свёрнуто"
                        setShowBadge(false)
                    },
                )
            }
        }

        /**
         * Запускает службу, когда [NowPlaying.state] переходит в
         * «проигрывается».
         */
        fun follow(context: Context, scope: CoroutineScope) {
            // The application context is used so the long-lived collector does not hold on to the
            // caller's context.
            val app = context.applicationContext
            // distinctUntilChanged lets only a change to playing start the service, plus the first
            // value if it is already playing. Stopping is left to the service itself, and failures
            // to start are swallowed.
            scope.launch {
                NowPlaying.state
                    .map { it?.playing == true }
                    .distinctUntilChanged()
                    .collect { playing ->
                        if (playing) {
                            runCatching { ContextCompat.startForegroundService(app, Intent(app, PlaybackService::class.java)) }
                        }
                    }
            }
        }
    }
}
