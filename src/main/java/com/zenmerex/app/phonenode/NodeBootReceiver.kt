package com.zenmerex.app.phonenode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** After a reboot: an installed, enabled phone node is started again ([PhoneNode.onBoot]). */
class NodeBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        PhoneNode.onBoot(context.applicationContext)
    }
}
