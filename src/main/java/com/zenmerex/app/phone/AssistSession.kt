/*
 * Handles one assistant invocation in one of two modes. When the show arguments carry a screen id,
 * the UI is disabled and the session waits for the platform screenshot, then passes it with the id
 * to PhoneScreen.assisted; after 2500 ms it delivers with no bitmap instead. Without that id it
 * opens AssistEntryActivity and hides at once.
 */
package com.zenmerex.app.phone

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.voice.VoiceInteractionSession
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.voice.PhoneScreen

class AssistSession(context: Context) : VoiceInteractionSession(context) {
    private val main = Handler(Looper.getMainLooper())
    private var shot: String? = null

    override fun onPrepareShow(args: Bundle?, showFlags: Int) {
        super.onPrepareShow(args, showFlags)
        shot = args?.getString("com.zenmerex.app.talk.screen")?.also { setUiEnabled(false) }
    }

    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        shot?.also {
            // Deliver without a screenshot if none arrives in time.
            main.postDelayed({ if (shot == it) delivered(it, null) }, 2500)
            return
        }
        runCatching { startAssistantActivity(Intent(context, AssistEntryActivity::class.java)) }
            .onFailure {
                AppLog.w("PhoneAssistant", "assistant activity", it)
                // Falls back to a plain activity start when starting it as the assistant activity
                // fails.
                runCatching { context.startActivity(AssistEntryActivity.open(context)) }
            }
        hide()
    }

    override fun onHandleScreenshot(screenshot: Bitmap?) {
        shot?.also { delivered(it, screenshot) }
    }

    private fun delivered(id: String, screenshot: Bitmap?) {
        shot = null
        // Removes the pending timeout; together with clearing shot, this makes sure the id is
        // delivered only once.
        main.removeCallbacksAndMessages(null)
        PhoneScreen.assisted(id, screenshot)
        runCatching { finish() }
    }
}
