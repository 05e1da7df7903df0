/*
 * A Robolectric test drives PresenceOverlay through a series of OverlayState values and checks the
 * shadow window manager's view list after each render. The state is built once, and each step
 * changes one flag with copy. The long-press callback sets a local flag, which the test then
 * checks.
 */
package com.zenmerex.app.ui.assistants

import android.app.Application
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.sync.HappierClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The assistant's face over other apps: shown for a ringing call while the app is away, put away by a long press, gone once the app is locked or back. */
@RunWith(RobolectricTestRunner::class)
class PresenceOverlayTest {
    @Test fun callShowsOverOtherAppsUntilTheAppIsBack() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Overlay permission is granted in the shadow settings before any render, so the overlay
        // runs with permission.
        ShadowSettings.setCanDrawOverlays(true)
        val client = HappierClient(Credentials("https://demo.invalid", "t", ByteArray(32), "secret"))
        // The shadow of the app's window manager records the views added to it, and every
        // assertion reads this list.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        var putAway = false
        // The lambda is the put-away callback, and the test expects a long press to call it.
        val overlay = PresenceOverlay(app) { putAway = true }
        val away = OverlayState(client, appShown = false, appLocked = false, putAway = false,
            activeTalks = null, incomingName = "Тоша", presenceLook = PresenceLook())

        overlay.render(away)
        // single() also fails unless exactly one window view was added for the ringing call.
        val face = windows.views.single() as TextView
        assertEquals("Тоша звонит", face.text.toString())
        face.performLongClick()
        assertTrue(putAway)

        // The lock alone removes the face, because putAway is still false in this state.
        overlay.render(away.copy(appLocked = true))
        assertTrue(windows.views.isEmpty())

        // The face is shown again first, so that the return of the app is tested as a second way
        // for it to go.
        overlay.render(away)
        overlay.render(away.copy(appShown = true))
        assertTrue(windows.views.isEmpty())
    }
}
