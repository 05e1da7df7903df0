package com.zenmerex.app.core.grants

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Choosing a table look: an exclusive deck shows only with a grant the account owns, as Cosmetics.kt checks. */
@RunWith(RobolectricTestRunner::class)
class TableLookGrantTest {
    @get:Rule val tmp = TemporaryFolder()
    @After fun stop() = RelayStandIn.stop()

    @Test fun anExclusiveDeckNeedsAnOwnedGrant() = runBlocking {
        val base = RelayStandIn.start()
        val (creds, secret) = AuthService.createAccount(base, null)
        val client = HappierClient(creds, tmp.newFolder(), tmp.newFolder())
        client.loadProfile()
        val me = client.me.value!!.id
        // Reads the look from the current account settings on every call, so it always sees the
        // most recent chooseLook.
        suspend fun shownDeck() = client.grants.shown(GameSettings.of(client.accountSettings.value).look, me).deck

        // Worn without a grant, the founder's deck falls back to the default one.
        client.chooseLook(CosmeticCatalog.FOUNDER_DECK)
        assertEquals(CosmeticCatalog.defaultOf(CosmeticKind.Deck), shownDeck())

        // The grant is keyed by the base64 Ed25519 public key derived from the secret that
        // createAccount returned.
        RelayStandIn.grant(B64.enc(Crypto.ed25519PublicKey(secret)), CosmeticCatalog.FOUNDER_DECK.id)
        client.refreshGrants()
        // The deck is chosen again after the refresh, and only then is the founder's deck expected
        // to show.
        client.chooseLook(CosmeticCatalog.FOUNDER_DECK)
        assertEquals(CosmeticCatalog.FOUNDER_DECK, shownDeck())
    }
}
