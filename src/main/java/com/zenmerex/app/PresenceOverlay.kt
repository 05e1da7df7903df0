package com.zenmerex.app

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.phone.PhoneAssistant
import com.zenmerex.app.ui.assistants.OverlayState
import com.zenmerex.app.ui.chat.LiveTalks

/**
 * The assistant's presence over other apps: while ZenmeRex is away (not on screen, not locked, not
 * put away) and a talk is live or a call waits, a small chip over the other apps names the
 * assistant; a tap opens ZenmeRex on the assistant. Shown only when the person allowed the
 * presence over apps and the system lets the app draw over others.
 */
class PresenceOverlay(private val context: Context, private val allowed: () -> Boolean) {
    private val windows = context.getSystemService(WindowManager::class.java)
    private var chip: TextView? = null

    /** Shows, updates or takes away the chip for [state]. */
    fun render(state: OverlayState) {
        val text = textOf(state)
        if (text == null || !allowed() || !Settings.canDrawOverlays(context)) return hide()
        val view = chip ?: runCatching { add() }.onFailure { AppLog.w("Overlay", "the overlay's window", it) }.getOrNull() ?: return
        view.text = text
    }

    /** What the chip says, or null when nothing is to be shown. */
    private fun textOf(state: OverlayState): String? {
        val client = state.client ?: return null
        if (state.appShown || state.appLocked || state.putAway) return null
        state.incomingName?.let { return "$it зовёт поговорить" }
        val live = state.activeTalks?.first ?: return null
        return "Разговор с " + LiveTalks.faceOf(client.sessions.value[live.sessionId], client.accountSettings.value).first
    }

    private fun add(): TextView {
        val view = TextView(context).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(32, 20, 32, 20)
            background = GradientDrawable().apply { cornerRadius = 48f; setColor(0xE01E2A3A.toInt()) }
            setOnClickListener {
                context.startActivity(
                    Intent(context, MainActivity::class.java).setAction(PhoneAssistant.ACTION_OPEN)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                )
            }
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.END; y = 120 }
        windows.addView(view, params)
        chip = view
        return view
    }

    private fun hide() {
        val view = chip ?: return
        chip = null
        runCatching { windows.removeView(view) }
    }
}
