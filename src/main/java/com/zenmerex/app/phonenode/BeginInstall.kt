package com.zenmerex.app.phonenode

import android.content.Context
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient

// Body of the install launch: runs the install against the application context.
internal suspend
fun beginInstall(context: Context, client: HappierClient, prefs: AppPrefs) {
    // Application context keeps the long-running install from holding a screen's context.
    PhoneNode.install(context.applicationContext, client, prefs)
}
