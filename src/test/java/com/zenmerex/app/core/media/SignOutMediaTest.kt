/*
 * Signs in against a relay shared by the class and writes a file into two folders named by the
 * account's cache key, one under cacheDir and one under filesDir. It then logs out through the
 * container.
 */
package com.zenmerex.app.core.media

import com.zenmerex.app.AppRun
import com.zenmerex.app.core.outbox.cacheKey
import java.io.File
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signing out through the app's container takes the account's media copies and cache with it. */
@RunWith(RobolectricTestRunner::class)
class SignOutMediaTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    @get:Rule val startup = AppRun.startup

    @Test fun signOutTakesTheAccountsCopies() {
        val app = AppRun.app
        val key = AppRun.signedIn(relay.url).cacheKey()
        val copies = listOf(File(app.cacheDir, "media/$key"), File(app.filesDir, "cache-v1/$key"))
        copies.forEach { File(it, "voice-1.wav").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(64)) }
        app.container.logout()
        assertNull(app.container.client.value)
        // Waits for the parents to be empty instead of checking the folders, because the files may
        // go after logout returns.
        AppRun.until { copies.none { it.parentFile!!.list()!!.isNotEmpty() }.takeIf { it } }
    }
}
