package com.zenmerex.app.phonenode

import android.content.Context
import com.zenmerex.app.AppPrefs

// Body of the uninstall launch: runs the uninstall against the application context.
internal suspend
fun beginUninstall(context: Context, prefs: AppPrefs) {
    // Application context, so the uninstall holds no shorter-lived context.
    PhoneNode.uninstall(context.applicationContext, prefs)
}
