package com.zenmerex.app.phone

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.core.content.pm.ShortcutManagerCompat
import com.zenmerex.app.AppRun
import com.zenmerex.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone's ways to call the assistant, as ZenmeRexApp's start leaves them: the launcher shortcut, and the assist intents that follow the assistant role. */
@RunWith(RobolectricTestRunner::class)
class PhoneAssistantTest {
    @get:Rule val startup = AppRun.startup

    @Test fun shortcutAndAssistIntentsFollowTheRole() {
        val app = AppRun.app
        val call = ShortcutManagerCompat.getDynamicShortcuts(app).single { it.id == AssistantEntrances.CALL_ID }
        assertEquals(PhoneAssistant.ACTION_OPEN, call.intent.action)
        assertEquals(MainActivity::class.java.name, call.intent.component!!.className)

        val assist = ComponentName(app, "com.zenmerex.app.phone.AssistIntents")
        val pm = app.packageManager
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(assist))
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        roles.addHeldRole(RoleManager.ROLE_ASSISTANT)
        PhoneAssistant.sync(app)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(assist))
        // Taken away by the system settings: the next check puts them back to the manifest's default.
        roles.removeHeldRole(RoleManager.ROLE_ASSISTANT)
        PhoneAssistant.sync(app)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(assist))
    }
}
