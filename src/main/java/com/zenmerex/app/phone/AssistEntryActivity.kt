/*
 * Pass-through activity that forwards to MainActivity with the open-assistant action and then
 * closes itself; open builds that intent, optionally adding a session id.
 */
package com.zenmerex.app.phone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.AppLog

class AssistEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { startActivity(open(this)) }
            .onFailure { AppLog.w("PhoneAssistant", "open", it) }
        // Runs even when the launch fails, which is only logged, so this activity does not stay on
        // screen.
        finish()
    }

    companion object {
        fun open(context: Context, sessionId: String? = null): Intent =
            Intent(context, MainActivity::class.java)
                .setAction("com.zenmerex.app.action.OPEN_ASSISTANT")
                .apply { sessionId?.let { putExtra("sessionId", it) } }
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
