/*
 * Checks PeopleOutbox through a local TCP pass-through that the test can cut and restore. bob
 * reaches the relay only through Link's port, while karl connects directly, so cutting the link
 * fails bob's sends and leaves karl reachable. A message is queued while the link is cut. The test
 * waits for the message to be marked failed and saved in preferences, restores the link, and then
 * waits for the queue to empty and for karl to see the message's local id.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.AndroidPrefStore
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The people outbox keeps a message while the link to the relay is down and sends it once it is back. */
@RunWith(RobolectricTestRunner::class)
class PeopleOutboxTest {
    @get:Rule val tmp = TemporaryFolder()
    private val relay = RelayStandIn.start()
    /** The phone's link: a loopback pass-through to the relay that can be cut and brought back on the same port. */
    private val link = Link(relay.substringAfterLast(':').toInt())

    @After fun stop() { link.cut(); RelayStandIn.stop() }

    private fun signedIn(base: String, name: String): HappierClient = runBlocking {
        HappierClient(AuthService.createAccount(base, null).first, tmp.newFolder(), tmp.newFolder()).also {
            it.loadProfile(); it.setName(name)
        }
    }

    /**
     * Polls every 100 ms for up to 40 seconds; on timeout check throws IllegalStateException with
     * the text from what.
     */
    private fun until(what: () -> String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 40_000
        while (!check()) { check(System.currentTimeMillis() < end, what); Thread.sleep(100) }
    }

    @Test fun keptWhileDownAndSentWhenBack() {
        // bob's base URL is the link's port, so all of his relay traffic crosses it.
        val bob = signedIn("http://127.0.0.1:${link.port}", "Боб")
        val karl = signedIn(relay, "Карл")
        val sid = runBlocking {
            bob.addFriend(karl.me.value!!.id); karl.addFriend(bob.me.value!!.id)
            bob.peopleChat(bob.friends().first { it.id == karl.me.value!!.id })
        }
        val prefs = AppPrefs(AndroidPrefStore(RuntimeEnvironment.getApplication().getSharedPreferences("people-outbox", 0)))
        val outbox = PeopleOutbox.open(bob, peopleKeep(prefs, "bob", File(tmp.root, "people-outbox")))
        link.cut()
        outbox.send(PeopleOutbox.Outgoing(sid, "m1", "Привет, Карл"))
        // singleOrNull keeps the wait going while the queue is empty or holds more than one entry.
        until({ "the send fails while the link is down" }) { outbox.queue.value.singleOrNull()?.failed == true }
        // The queue is on disk: a new start would find the message.
        assertTrue(prefs.peopleOutbox("bob").orEmpty().contains("m1"))
        link.restore()
        until({ "the message leaves the queue: ${outbox.queue.value}" }) { outbox.queue.value.isEmpty() }
        runBlocking { karl.loadLatest(sid) }
        // Only rows with a local id count, and the list must equal exactly [m1], so a second
        // delivery would fail.
        assertEquals(listOf("m1"), karl.transcript(sid).value.rows.values.mapNotNull { it.localId })
        PeopleOutbox.release(bob)
    }

    private class Link(private val target: Int) {
        private var server: ServerSocket? = null
        private val open = mutableListOf<Socket>()
        /**
         * The port number comes from binding an ephemeral loopback socket and closing it at once;
         * restore rebinds that number each time.
         */
        val port: Int = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        init { restore() }

        fun restore() {
            // reuseAddress lets the port be bound again right after cut closes the previous
            // listener.
            val s = ServerSocket().apply { reuseAddress = true; bind(java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port)) }
            server = s
            Thread {
                while (!s.isClosed) {
                    // accept throws once cut closes the listener; runCatching turns that into null
                    // and the loop ends.
                    val inside = runCatching { s.accept() }.getOrNull() ?: break
                    val outside = Socket(InetAddress.getLoopbackAddress(), target)
                    // Guarded because cut clears the list from another thread.
                    synchronized(open) { open += inside; open += outside }
                    // One thread copies each direction; when either stream ends, both sockets
                    // close, and that stops the opposite pump too.
                    pump(inside, outside); pump(outside, inside)
                }
            }.apply { isDaemon = true }.start()
        }

        fun cut() {
            server?.close()
            synchronized(open) { open.forEach { runCatching { it.close() } }; open.clear() }
        }

        private fun pump(from: Socket, to: Socket) = Thread {
            runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
            runCatching { from.close() }; runCatching { to.close() }
        }.apply { isDaemon = true }.start()
    }
}
