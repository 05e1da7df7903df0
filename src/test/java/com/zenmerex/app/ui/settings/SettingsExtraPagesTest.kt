package com.zenmerex.app.ui.settings

import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.phone.RoleProbeService
import com.zenmerex.app.ui.shell.Space
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** The phone's own pages of Settings (below the root list's pages), reached as a user does: Apps → Settings → the page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsExtraPagesTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    private fun page(title: String, body: (ActivityScenario<MainActivity>) -> Unit) {
        AppRun.signedIn(relay.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Работа")
            compose.onNode(hasContentDescription(Space.Apps.label, substring = true) and
                SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            compose.onNodeWithContentDescription("Настройки").performClick()
            compose.tap(hasText(title))
            body(it)
        }
    }

    /** «Помощник на экране»: «Разрешить» opens the phone's overlay page; once allowed (back in the app), the face is put over other apps. */
    @Test fun onScreenHelperOverOtherApps() = page("Помощник на экране") { scenario ->
        compose.tap(hasText("Разрешить"))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(AppRun.app).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.tap(hasText("Поверх других приложений"))
        compose.waitUntil(20_000) { AppRun.app.container.prefs.presenceLook.value.shown }
    }

    /** «Ассистент телефона»: «Проверить» starts the role check's service. */
    @Test fun phoneAssistantRoleCheck() = page("Ассистент телефона") {
        compose.tap(hasText("Проверить"))
        assertEquals(RoleProbeService::class.java.name, shadowOf(AppRun.app).nextStartedService.component!!.className)
    }

    /** «3D-аватар»: the page's scene loads the model; the clips its page reports become emotions, and one tapped is played there. */
    @Test fun avatarSceneAndItsEmotions() = page("3D-аватар") { scenario ->
        fun View.web(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).web() } }
        var web: WebView? = null
        compose.waitUntil(20_000) { scenario.onActivity { web = it.window.decorView.web() }; web != null }
        val scene = shadowOf(web!!)
        assertTrue("model=models%2Fcoral.glb" in scene.lastLoadedUrl)
        val bridge = scene.getJavascriptInterface("ZenmeRexScene")
        bridge.javaClass.getMethod("post", String::class.java).apply { isAccessible = true }
            .invoke(bridge, """{"method":"onReady","payload":{"clips":["joy","blink"],"idle":"blink","idleOn":true}}""")
        compose.tap(hasText("Радость"), scroll = false)
        compose.waitUntil(20_000) { scene.lastEvaluatedJavascript == "window.avatar&&window.avatar.play(\"joy\")" }
    }
}
