/*
 * Sets up the app process at start: crash capture first, then logging, foreground and notification
 * hooks, the AppContainer, phone and assistant services, and the app lock. A process whose name
 * ends in :node stops right after installing crash capture.
 */
package com.zenmerex.app

import android.app.Application
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.CrashLog
import com.zenmerex.app.core.install
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.notify.AgentNotifier
import com.zenmerex.app.notify.ForegroundChat
import com.zenmerex.app.notify.ResumedActivities
import com.zenmerex.app.phone.AssistantEntrances
import com.zenmerex.app.phone.PhoneAssistant
import com.zenmerex.app.phonenode.PhoneNode
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.assistants.AssistantOverlay
import com.zenmerex.app.ui.common.useClassicTextMenus
import com.zenmerex.app.ui.emoji.AppEmoji
import com.zenmerex.app.ui.video.AndroidVideo
import java.io.File

/** Application-класс apk: на старте ставит крашлог и создаёт [AppContainer].
 *  В процессе `:node` выполняется только установка крашлога. */
class ZenmeRexApp : Application() {
    /**
     * Reading it before onCreate, or in the :node process, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    private fun processName(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // API 28 and newer report the process name directly.
            Application.getProcessName()
        } else {
            try {
                // The file holds the name padded with NUL bytes. Any read failure gives an empty
                // name, so the process counts as the main one.
                File("/proc/self/cmdline").readText().trimEnd('\u0000')
            } catch (_: Throwable) {
                ""
            }
        }

    override fun onCreate() {
        super.onCreate()
        val crashDir = File(filesDir, "crash")
        // Only a name ending in :node takes the short path. Every other process runs the full
        // setup.
        val notifyProcess = processName().endsWith(":node")
        // Ловушка ДО любой тяжёлой инициализации: иначе краш в AppContainer/PhoneNode отчёт не оставит.
        CrashLog.install(
            dir = crashDir,
            version = "${PlatformInfo.versionName} (${PlatformInfo.versionCode})",
            process = if (notifyProcess) "node" else null,
        )
        // The :node process keeps only the crash handler, which is tagged node so its file differs
        // from the main process's.
        if (notifyProcess) return
        useClassicTextMenus()
        AndroidVideo.context = this
        AppEmoji.init(this)
        // Диагностические записи → logcat.
        AppLog.sink = { level, tag, msg, err ->
            if (level == "W") Log.w(tag, msg, err) else Log.i(tag, msg)
        }
        // ДО AppContainer: в буфере должен быть хвост прошлого запуска.
        CrashLog.report(crashDir)

        // Foreground-чат активен = процесс ≥STARTED.
        ForegroundChat.visibility = {
            ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
        // Only MainActivity counts as a resumed activity.
        ResumedActivities.install(this) { it is MainActivity }
        // Showing a chat cancels its done, message and locked notifications by the same ids
        // AgentNotifier builds.
        ForegroundChat.onChatShown = { sid ->
            NotificationManagerCompat.from(this).cancel(AgentNotifier.notificationId(sid, "done"))
            // Пуш «пришло сообщение» снимаем как и «готово», и «заблокировано».
            NotificationManagerCompat.from(this).cancel(AgentNotifier.notificationId(sid, "message"))
            NotificationManagerCompat.from(this).cancel(AgentNotifier.notificationId(sid, "locked"))
        }

        // Created only after the crash hook and crash report, so a failure here still leaves a
        // report.
        container = AppContainer(this)
        PhoneNode.init(this)
        PhoneAssistant.sync(this)
        AssistantEntrances.publish(this)
        // Замок приложения с интервалом 30 с.
        val appLock = AppLock(container.prefs, 30_000L)
        // started runs before the lock is published, so later readers of AppLock.current get a
        // running lock.
        appLock.started()
        AppLock.current = appLock
        AssistantOverlay.start(this)
    }
}
