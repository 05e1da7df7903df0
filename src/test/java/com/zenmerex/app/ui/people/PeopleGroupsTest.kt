package com.zenmerex.app.ui.people

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Groups of people over accounts signed in at the relay stand-in: creating one, its info, leaving. */
@RunWith(RobolectricTestRunner::class)
class PeopleGroupsTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val base = RelayStandIn.start()

    @After fun stop() = RelayStandIn.stop()

    /**
     * Each account gets two fresh temporary folders, so no two clients share stored state; later
     * steps read me.value!! after loadProfile.
     */
    private fun signedIn(name: String): HappierClient = runBlocking {
        HappierClient(boundAccount(base), tmp.newFolder(), tmp.newFolder()).also {
            it.loadProfile()
            it.setName(name)
        }
    }

    /**
     * Friendship is added from both sides; group() looks each member up in the owner's friends
     * with first{}, which throws NoSuchElementException if the entry is absent.
     */
    private fun befriend(a: HappierClient, b: HappierClient) = runBlocking {
        a.addFriend(b.me.value!!.id)
        b.addFriend(a.me.value!!.id)
    }

    /**
     * Polls the semantics tree for up to 10 seconds; on timeout waitUntil throws instead of
     * returning.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** New group: pick a friend, name the group, create it; both accounts then hold the group chat. */
    @Test fun createGroup() {
        val bob = signedIn("Боб")
        val karl = signedIn("Карл")
        befriend(bob, karl)
        var made: String? = null
        compose.setContent { NewGroupPage(bob, onBack = {}, onCreated = { made = it }) }
        waitFor("Карл")
        compose.onNodeWithText("Карл").performClick()
        // The next button's label carries the count of picked people, so with one friend picked it
        // reads «Далее · 1».
        compose.onNodeWithText("Далее · 1").performClick()
        waitFor("Создать группу")
        // onNode fails if more than one node accepts text, so the naming step must show a single
        // field.
        compose.onNode(hasSetTextAction()).performTextInput("Походы")
        compose.onNodeWithText("Создать группу").performClick()
        compose.waitUntil(10_000) { made != null }
        // karl fetches the session himself, so the check covers the other member and not only
        // bob's local state.
        val group = runBlocking { karl.refreshSession(made!!) }!!
        assertTrue(People.isGroup(group))
        // Ids are compared as sets, so order and repeats don't matter; the creator counts as a
        // member beside the picked friend.
        assertEquals(setOf(bob.me.value!!.id, karl.me.value!!.id), People.members(group.metadata).map { it.id }.toSet())
    }

    /**
     * Builds the group without the pages; afterwards every member and then the owner refresh, so
     * each client's sessions map holds the group before a page reads it.
     */
    private fun group(owner: HappierClient, vararg people: HappierClient): String = runBlocking {
        val friends = owner.friends()
        owner.createPeopleGroup("Походы", people.map { p -> friends.first { it.id == p.me.value!!.id } }).sessionId
            .also { sid -> people.forEach { it.refreshSession(sid) }; owner.refreshSession(sid) }
    }

    /**
     * Reads the cached sessions map, not the relay; an unknown sid passes null metadata to
     * People.members.
     */
    private fun memberIds(client: HappierClient, sid: String) = People.members(client.sessions.value[sid]?.metadata)

    /** Group info: add a friend through the picker, make a member admin, remove a member. */
    @Test fun groupMembers() {
        val bob = signedIn("Боб")
        val karl = signedIn("Карл")
        val lena = signedIn("Лена")
        befriend(bob, karl)
        befriend(bob, lena)
        val sid = group(bob, karl)
        compose.setContent { GroupInfoPage(bob, sid, onBack = {}, onOpenPerson = {}, onLeft = {}) }
        waitFor("Добавить участников")
        compose.onNodeWithText("Добавить участников").performClick()
        waitFor("Лена")
        compose.onNodeWithText("Лена").performClick()
        compose.onNodeWithContentDescription("Добавить").performClick()
        // No refreshSession runs here, so the wait ends only once the add action has updated bob's
        // cached session.
        compose.waitUntil(10_000) { memberIds(bob, sid).any { it.id == lena.me.value!!.id } }

        compose.onNodeWithText("Карл").performScrollTo().performTouchInput { longClick() }
        compose.onNodeWithText("Сделать администратором").performClick()
        // first{} throws if karl leaves the member list, which ends the wait with an error rather
        // than a timeout.
        compose.waitUntil(10_000) { memberIds(bob, sid).first { it.id == karl.me.value!!.id }.admin }

        compose.onNodeWithText("Лена").performScrollTo().performTouchInput { longClick() }
        compose.onNodeWithText("Удалить из группы").performClick()
        // More than one node reads exactly «Удалить» once the confirmation shows; onLast takes the
        // last in tree order.
        compose.onAllNodesWithText("Удалить").onLast().performClick()
        compose.waitUntil(10_000) { memberIds(bob, sid).none { it.id == lena.me.value!!.id } }
    }

    /** Renaming a group in its edit sheet changes the title every member sees. */
    @Test fun renameGroup() {
        val bob = signedIn("Боб")
        val karl = signedIn("Карл")
        befriend(bob, karl)
        val sid = group(bob, karl)
        compose.setContent { GroupEditSheet(bob, sid, "Походы", hasPhoto = false, onDismiss = {}) }
        compose.onNodeWithText("Походы").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Горы")
        compose.onNodeWithText("Готово").performClick()
        // Each poll refetches the session as karl and computes its title with no extra names, so
        // the wait ends only when the rename has reached the relay.
        compose.waitUntil(10_000) { runBlocking { karl.refreshSession(sid) }?.let { People.groupTitle(it, null, emptyMap()) } == "Горы" }
    }

    /** A member leaves from the group's info page: the chat is gone from the account and the roster. */
    @Test fun leaveGroup() {
        val bob = signedIn("Боб")
        val karl = signedIn("Карл")
        befriend(bob, karl)
        val sid = group(bob, karl)
        var left = false
        compose.setContent { GroupInfoPage(karl, sid, onBack = {}, onOpenPerson = {}, onLeft = { left = true }) }
        waitFor("Покинуть")
        compose.onNodeWithText("Покинуть").performClick()
        // The first click brings up a second «Покинуть», and the last one confirms.
        compose.onAllNodesWithText("Покинуть").onLast().performClick()
        compose.waitUntil(10_000) { left }
        assertTrue(sid !in karl.sessions.value)
        // bob refreshes before reading, so the roster comes from the relay; after karl leaves, it
        // holds only bob's id.
        assertEquals(listOf(bob.me.value!!.id), memberIds(runBlocking { bob.refreshSession(sid); bob }, sid).map { it.id })
    }
}

/**
 * A new account on [relay] whose relay card binds its content key the way PeopleKeys checks it
 * (the sign-up's own binding prefix is blanked in this build, so its card would not verify).
 */
internal fun boundAccount(relay: String) = runBlocking {
    val (creds, secret) = AuthService.createAccount(relay, null)
    // Reads PeopleKeys' private BINDING bytes by reflection, so the card is signed with the same
    // prefix that PeopleKeys checks.
    val binding = PeopleKeys::class.java.getDeclaredField("BINDING").apply { isAccessible = true }.get(PeopleKeys) as ByteArray
    val content = Crypto.boxPublicKey(creds.machineKey)
    RelayStandIn.account(B64.enc(Crypto.ed25519PublicKey(secret))).apply {
        contentPublicKey = B64.enc(content)
        contentPublicKeySig = B64.enc(Crypto.ed25519Sign(secret, binding + content))
    }
    creds
}
