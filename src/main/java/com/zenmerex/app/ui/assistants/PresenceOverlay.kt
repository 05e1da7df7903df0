package com.zenmerex.app.ui.assistants

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.LiveTalks

/** What the assistant's overlay over other apps shows, gathered by collectOverlayState. */
data class OverlayState(
    val client: HappierClient?,
    val appShown: Boolean,
    val appLocked: Boolean,
    val putAway: Boolean,
    val activeTalks: Pair<LiveTalks.Live, LiveTalks>?,
    val incomingName: String?,
    val presenceLook: PresenceLook,
)

/**
 * The assistant's face over other apps: shown while a talk is live or a call rings, the app is
 * signed in, out of sight and unlocked, the person has not put it away and the system lets the app
 * draw over others. A tap brings the app back to the talk; a long press puts the face away.
 */
class PresenceOverlay(private val context: Context, private val onPutAway: () -> Unit) {
    private val windows = context.getSystemService(WindowManager::class.java)
    private var view: TextView? = null

    /** Shows, updates or hides the face for [state]. */
    fun render(state: OverlayState) {
        val name = state.activeTalks?.let { (live, talks) -> talks.face(live).first }
            ?: state.incomingName?.let { "$it звонит" }
        val show = name != null && state.client != null && !state.appShown && !state.appLocked &&
            !state.putAway && Settings.canDrawOverlays(context)
        if (!show) {
            view?.let { v -> runCatching { windows.removeView(v) } }
            view = null
            return
        }
        view?.let { it.text = name; return }
        val face = TextView(context).apply {
            text = name
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(36, 24, 36, 24)
            background = GradientDrawable().apply { cornerRadius = 48f; setColor(0xE0303A4A.toInt()) }
            setOnClickListener {
                context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            setOnLongClickListener { onPutAway(); true }
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        runCatching { windows.addView(face, params) }
            .onSuccess { view = face }
            .onFailure { AppLog.w("Overlay", "the face over other apps", it) }
    }
}
