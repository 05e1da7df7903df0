package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The premium page shows what the server says: unpaid by default; premium and the admin's row only once the relay grants them. */
@RunWith(RobolectricTestRunner::class)
class PremiumPageTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @After fun stop() = RelayStandIn.stop()

    @Test fun serverDecidesPremiumAndAdmin() {
        val base = RelayStandIn.start()
        val (creds, secret) = runBlocking { AuthService.createAccount(base, null) }
        val client = HappierClient(creds, tmp.newFolder("cache"), tmp.newFolder("media"))
        val round = androidx.compose.runtime.mutableIntStateOf(0)
        compose.setContent { androidx.compose.runtime.key(round.intValue) { Column { PremiumPage(client, onAdmin = {}) } } }

        compose.waitUntil(15_000) { client.premium.value != null }
        compose.onNodeWithText("Эмодзи-статус, группы ассистентов, стикеры и другое — скоро").assertExists()
        compose.onNodeWithText("Подписки людей").assertDoesNotExist()

        // Test code only: the relay stand-in makes this account premium and admin.
        RelayStandIn.setPremium(B64.enc(Crypto.ed25519PublicKey(secret)), premium = true, admin = true)
        runBlocking { client.loadPremium() }
        round.intValue++
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Подписки людей").fetchSemanticsNodes().isNotEmpty() }
    }
}
