package com.zenmerex.app

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.notify.AgentNotifier
import com.zenmerex.app.notify.InAppBanners
import com.zenmerex.stubs.relay.RelayStandIn
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** What the start's tests share: the app as the host starts it, and a look at its screen. */
object AppRun {
    /** Robolectric does not start manifest providers: do what androidx.startup's provider does. A banner that an
     *  earlier case of the JVM left in the process-wide InAppBanners would lie over the new screen and take its taps;
     *  a notice the notifier is still posting when a case ends would fail on the torn-down host in the next case;
     *  FileProvider keeps the roots of the first case's data folder for the process (each case has its own). */
    val startup = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                InAppBanners.dismiss()
                (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
                Robolectric.setupContentProvider(InitializationProvider::class.java)
                try { base.evaluate() } finally { AgentNotifier.active?.let { settle(it) } }
            }
        }
    }

    /** Stops [notifier] and waits for the notices it is posting (its scope is its own). */
    private fun settle(notifier: AgentNotifier) = runBlocking {
        notifier.stop()
        (AgentNotifier::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(notifier) as CoroutineScope)
            .coroutineContext.job.cancelAndJoin()
    }

    /** The startup provider, then [compose] (the rule that shows the app's screens). */
    fun withStartup(compose: TestRule): RuleChain = RuleChain.outerRule(startup).around(compose)

    /** The relay stand-in at [url]: as a class rule (`@ClassRule @JvmField val relay = AppRun.Relay()` in the
     *  companion) for a class's tests, as a rule for each test; stopped after. */
    class Relay : ExternalResource() {
        lateinit var url: String
        override fun before() { url = RelayStandIn.start() }
        override fun after() = RelayStandIn.stop()
    }

    val app: ZenmeRexApp get() = ApplicationProvider.getApplicationContext()

    /** The phone's microphone gives quiet in real time. Robolectric's fills each read at once: a take or a talk that
     *  reads it spins, the take's file or the talk's queue of heard pieces growing by the second, till it ends. */
    fun quietMic() = ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size / 16L)
            data.fill(0, offset, offset + size)
            return size
        }
    } }

    /** Signs a fresh account in on [relay] through the app's container, as the login page does. */
    fun signedIn(relay: String) = runBlocking {
        AuthService.loginWithSecret(relay, Crypto.randomBytes(32)).also { app.container.login(it) }
    }.also { settled() }

    /** Start-up reads the chat list, settings, profile, plans … achievements, and the first connect the chat list again
     *  (ReconnectCollector); the relay tells no device of its own writes, so a read served before a test's write and
     *  landing after it would undo the write for good: all are waited for. */
    private fun settled() = until { app.container.client.value!!.takeIf { it.sessionsRefreshes.value >= 2 && it.achievements.ready.value } }

    /** Signs a fresh account in with the computer stand-in linked to it; gives the id of the chat the computer brings. */
    fun signedInWithChat(relay: String): String {
        runBlocking {
            val creds = AuthService.createAccount(relay, null).first
            AuthService.approveLink(creds, AuthService.parseLink(RelayStandIn.computerLink())!!)
            app.container.login(creds)
        }
        settled()
        return until { app.container.client.value!!.sessions.value.keys.firstOrNull() }
    }

    /** Waits up to 20 s, on the test's thread, until [what] gives a value; on the main thread its queued work
     *  (the app's coroutines on Dispatchers.Main, such as the outbox's sends) runs meanwhile. */
    fun <T : Any> until(what: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            what()?.let { return it }
            check(System.currentTimeMillis() < end) { "not reached in time" }
            Thread.sleep(50)
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The in-app banner (InAppBannerHost): the clickable described «title: text» of the banner InAppBanners holds (a
     *  badge's toast is described alike). A message's text or its sender's name matches it as well, and while it shows
     *  it lies over the top of the screen. */
    val banner = SemanticsMatcher("the in-app banner") { n ->
        val b = InAppBanners.current.value
        b != null && "${b.title}: ${b.text}" in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** Waits until no in-app banner shows. */
    fun ComposeTestRule.noBanner() = waitUntil(20_000) { onAllNodes(banner).fetchSemanticsNodes().isEmpty() }

    /** Waits for an enabled clickable node matching [node] (never the in-app banner), scrolls to it unless not [scroll],
     *  and taps it. */
    fun ComposeTestRule.tap(node: SemanticsMatcher, scroll: Boolean = true) {
        val target = node and hasClickAction() and isEnabled() and !banner
        waitUntil(30_000) { onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(target).onFirst().apply { if (scroll) performScrollTo() }.performClick()
    }

    /** Waits, letting answers from other threads (the relay's) reach the screen, until [text] shows. */
    fun ComposeTestRule.waitForText(text: String) {
        val end = System.currentTimeMillis() + 20_000
        while (onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "no \"$text\" on screen" }
            Thread.sleep(50)
            waitForIdle()
        }
    }

    /** Writes what is on screen to target/start/[name].png. */
    fun ComposeTestRule.shot(name: String): File {
        waitForIdle()
        val out = File("target/start/$name.png")
        out.parentFile!!.mkdirs()
        val bitmap = onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
