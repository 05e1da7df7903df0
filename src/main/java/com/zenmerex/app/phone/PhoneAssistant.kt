package com.zenmerex.app.phone

import android.Manifest
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.voice.AndroidTalkKeeper
import com.zenmerex.app.ui.shell.ShellInbox
import com.zenmerex.shared.R

/**
 * Keeps the app's assist components in step with the system assistant role, and opens the
 * assistant when asked from outside.
 */
object PhoneAssistant {

    const val ACTION_OPEN = "com.zenmerex.app.action.OPEN_ASSISTANT"

    /** Component that is enabled only while the app holds the assistant role. */
    private const val ASSIST_INTENTS = "com.zenmerex.app.phone.AssistIntents"
    const val TAG = "PhoneAssistant"

    /** Whether the app holds the system assistant role. */
    fun isAssistant(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val roles = context.getSystemService(RoleManager::class.java) ?: return false
        return roles.isRoleHeld(RoleManager.ROLE_ASSISTANT)
    }

    /** The role was granted: the assist intents go on. */
    fun ready(context: Context) {
        recognizerOff(context)
        assistIntents(context, true)
    }

    /** The role is gone: the assist intents go back to their manifest default. */
    fun gone(context: Context) {
        recognizerOff(context)
        assistIntents(context, false)
    }

    /**
     * The role could have been taken away by something other than us — which is why the current
     * state is checked now and not remembered from the last time.
     */
    fun sync(context: Context): Result<Unit> {
        val ours = runCatching {
            context.resources.getBoolean(R.bool.phone_assistant) && isAssistant(context)
        }.getOrDefault(false)
        return assistIntents(context, ours)
    }

    private fun assistIntents(context: Context, on: Boolean): Result<Unit> = setState(
        context,
        ComponentName(context.packageName, ASSIST_INTENTS),
        if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
    )

    private fun setState(context: Context, component: ComponentName, state: Int): Result<Unit> =
        runCatching {
            if (context.packageManager.getComponentEnabledSetting(component) == state) return@runCatching
            context.packageManager.setComponentEnabledSetting(
                component, state, PackageManager.DONT_KILL_APP,
            )
        }.onFailure { AppLog.w(TAG, "${component.shortClassName} → $state", it) }

    private fun recognizerOff(context: Context): Result<Unit> = setState(
        context,
        ComponentName(context, AssistRecognizer::class.java),
        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
    )

    /**
     * Handles the open-assistant intent; returns false for any other intent.
     *
     * [away] — the intent is from outside.
     */
    fun take(intent: Intent?, inbox: ShellInbox, away: Boolean, context: Context? = null): Boolean {
        if (intent?.action != ACTION_OPEN) return false
        inbox.fromOutside.value = away
        // Talk opens at once only from outside, with the overlay allowed, the app not locked
        // and the microphone granted.
        inbox.openAssistantTalk.value =
            away && context != null && AndroidTalkKeeper.overlayAllowed(context) &&
            AppLock.current?.mode.let { it == null || it == AppLock.Mode.Off } &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        inbox.openAssistantSession.value = intent.getStringExtra("sessionId")
        inbox.openAssistant.value = true
        return true
    }
}
