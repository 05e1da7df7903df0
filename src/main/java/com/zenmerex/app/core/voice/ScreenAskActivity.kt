package com.zenmerex.app.core.voice

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import com.zenmerex.app.core.AppLog

/**
 * Asks the user for screen capture consent and hands the answer to [PhoneScreen], then finishes.
 */
class ScreenAskActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the prompt is already open; launching again would ask twice.
        if (savedInstanceState != null) return
        val manager = getSystemService(MediaProjectionManager::class.java)
        // If the consent prompt can't be opened, answer as cancelled so the ask doesn't wait forever.
        runCatching {
            // On API 34+ the consent is pinned to the default display.
            val intent =
                if (Build.VERSION.SDK_INT >= 34)
                    manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                else manager.createScreenCaptureIntent()
            startActivityForResult(intent, ASK)
        }.onFailure {
            AppLog.w("TalkScreen", "the screen recording's question", it)
            // Answering here releases whoever waits on the consent.
            PhoneScreen.answered(RESULT_CANCELED, null)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result finishes the activity; only this request code is passed on.
        if (requestCode == ASK) PhoneScreen.answered(resultCode, data)
        finish()
    }

    private companion object {
        const val ASK = 1037
    }
}
