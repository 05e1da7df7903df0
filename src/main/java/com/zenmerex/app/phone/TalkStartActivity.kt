package com.zenmerex.app.phone

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.ui.assistants.AssistantOverlay
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Невидимая Activity, которая сразу начинает разговор в выбранном чате, а если это
 * невозможно — открывает чат через приложение.
 */
class TalkStartActivity : Activity() {
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Окно не принимает касания.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        )
        // Окно полностью прозрачно.
        window.run { attributes = attributes.apply { alpha = 0f } }

        // A non-null state means the activity was recreated, so the talk was already handled and
        // must not start twice.
        if (savedInstanceState != null) {
            // При пересоздании ничего не повторяем.
            finish()
            return
        }
        val sessionId = intent.getStringExtra(EXTRA_SESSION) ?: run {
            // Без чата делать нечего.
            finish()
            return
        }
        val registry = AssistantOverlay.registry.value
        val controller = registry?.forSurface(sessionId)
        // При включённой блокировке приложения разговор отсюда не начинаем.
        val locked = (AppLock.current?.mode ?: AppLock.Mode.Off) != AppLock.Mode.Off
        // Без разрешения на микрофон разговор отсюда не начать.
        val micGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        // Any missing precondition falls back to opening the chat in the app; a failed launch is
        // only logged and the activity still closes.
        if (registry == null || controller == null || !controller.canTalk || locked || !micGranted) {
            // Иначе открываем чат через приложение.
            runCatching { startActivity(AssistEntryActivity.open(this, sessionId)) }
                .onFailure { AppLog.w(TAG, "the talk through the app", it) }
            finish()
            return
        }
        // Runs on the main thread; the activity stays open until the talk has started and held
        // returns, then closes itself.
        scope.launch {
            controller.startTalk(registry.talks.defaultHost)
            // Если разговор идёт в этом чате, он остаётся свёрнутым.
            registry.talks.current.value
                ?.takeIf { it.sessionId == sessionId }
                ?.expanded?.value = false
            registry.talks.held(HOLD_MS)
            finish()
        }
    }

    /**
     * Every exit path goes through here, so the close animation is always suppressed; API 34 added
     * overrideActivityTransition.
     */
    override fun finish() {
        super.finish()
        // Закрытие без анимации.
        if (Build.VERSION.SDK_INT >= 34) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            overridePendingTransition(0, 0)
        }
    }

    override fun onDestroy() {
        // Cancelling here abandons a talk start still in progress if the activity is destroyed
        // first.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_SESSION = "com.zenmerex.talk.SESSION"
        private const val TAG = "TalkStart"

        /** Время, передаваемое в LiveTalks.held перед закрытием Activity. */
        private const val HOLD_MS = 3_000L

        /** Запускает разговор в чате [sessionId]. */
        fun start(context: Context, sessionId: String) {
            runCatching {
                // NEW_TASK is required when context is not an Activity; failures are logged, not
                // thrown.
                context.startActivity(
                    Intent(context, TalkStartActivity::class.java)
                        .putExtra(EXTRA_SESSION, sessionId)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                                Intent.FLAG_ACTIVITY_NO_ANIMATION,
                        ),
                )
            }.onFailure { AppLog.w(TAG, "the talk from the home screen", it) }
        }
    }
}
