package com.zenmerex.app.core.sync

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.with
import com.zenmerex.app.core.people.People
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A group creation left pending in the account settings is finished by the flush, once. */
@RunWith(RobolectricTestRunner::class)
class PendingGroupFlushTest {
    @get:Rule val tmp = TemporaryFolder()
    private val base = RelayStandIn.start()

    @After fun stop() = RelayStandIn.stop()

    private fun signedIn(name: String): HappierClient = runBlocking {
        HappierClient(AuthService.createAccount(base, null).first, tmp.newFolder(), tmp.newFolder()).also {
            it.loadProfile()
            it.setName(name)
        }
    }

    /** The flush makes the group the record names, with its members, and drops the record. */
    @Test fun pendingCreationIsFinished() = runBlocking {
        val bob = signedIn("Боб")
        val karl = signedIn("Карл")
        bob.addFriend(karl.me.value!!.id)
        karl.addFriend(bob.me.value!!.id)
        val record = jsonOf("title" to "Походы", "memberIds" to listOf(karl.me.value!!.id))
        bob.updateAccountSettings { it.with(bob.PENDING_GROUP_CREATIONS_KEY, jsonOf("c-1" to record)) }
        // The flush pauses 30 s before it looks again; it is stopped once the record is gone.
        val flush = launch { bob.flushPendingGroupCreations(setOf("c-1")) }
        withTimeout(10_000) { while (bob.accountSettings.value[bob.PENDING_GROUP_CREATIONS_KEY]["c-1"] != null) delay(50) }
        flush.cancel()
        val made = bob.sessions.value.values.single { People.isGroup(it) }
        val group = karl.refreshSession(made.id)!!
        assertEquals("Походы", People.groupTitle(group, null, emptyMap()))
        assertEquals(2, People.members(group.metadata).size)
    }
}
