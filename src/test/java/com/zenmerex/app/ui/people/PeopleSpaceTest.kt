package com.zenmerex.app.ui.people

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Size
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.noBanner
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.ui.chat.FORWARD_LIST_TAG
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.annotation.Config

/** The People tab from the app's start: the chat list, a person's chat opened from its row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PeopleSpaceTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createAndroidComposeRule<MainActivity>()
    private val tmp = TemporaryFolder()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(tmp).around(AppRun.withStartup(compose))

    /** Bob signed in on the app and Karl on his own client ([bound]: each with a card that binds his key, so their chat's messages are signed), friends,
     *  with Karl's first message in their chat. */
    private fun withKarl(bound: Boolean = false): Triple<HappierClient, HappierClient, String> {
        if (bound) runBlocking { AppRun.app.container.login(boundAccount(relay.url)) } else AppRun.signedIn(relay.url)
        val bob = AppRun.app.container.client.value!!
        val karl = runBlocking {
            HappierClient(if (bound) boundAccount(relay.url) else AuthService.createAccount(relay.url, null).first, tmp.newFolder(), tmp.newFolder())
                .also { it.loadProfile(); it.setName("Карл") }
        }
        val sid = runBlocking {
            bob.loadProfile(); bob.setName("Боб")
            bob.addFriend(karl.me.value!!.id); karl.addFriend(bob.me.value!!.id)
            karl.peopleChat(karl.friends().first()).also {
                karl.sendPeopleMessage(it, bob.me.value!!.id, "Идём в поход?", null, emptyList(), null, null)
                bob.refreshSession(it)
            }
        }
        compose.waitForText("Работа")
        compose.onNodeWithContentDescription("Люди").performClick()
        compose.waitForText("Карл")
        return Triple(bob, karl, sid)
    }

    /** Their chat opened from its row in the People tab, with its bubble of Karl's message (the message's banner shows its text too). */
    private fun chatWithKarl(bound: Boolean = false): Pair<HappierClient, String> {
        val (_, karl, sid) = withKarl(bound)
        compose.tap(hasText("Карл"))
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Идём в поход?") and !AppRun.banner).fetchSemanticsNodes().isNotEmpty() }
        return karl to sid
    }

    @Test fun chatListOpensAPersonsChat() {
        val (karl, sid) = chatWithKarl()
        compose.onNode(hasSetTextAction()).performTextInput("Идём!")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitUntil(15_000) {
            runBlocking { karl.loadLatest(sid) }
            People.messages(karl.transcript(sid).value.rows.values, karl.me.value!!.id).any { it.text == "Идём!" && !it.mine }
        }
        PeopleOutbox.release(AppRun.app.container.client.value!!)
    }

    /** A message's «Переслать» lists the person's chat by the person's name (SessionInfo.title would read «Чат»). */
    @Test fun forwardListsThePersonByName() {
        chatWithKarl()
        // The bubble lies at the top of the chat, where the banner shows.
        compose.noBanner()
        compose.tap(hasText("Идём в поход?"))
        compose.onNodeWithText("Переслать").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Карл") and hasAnyAncestor(hasTestTag(FORWARD_LIST_TAG))).fetchSemanticsNodes().isNotEmpty() }
    }

    /** My message (signed with my card) is edited from its menu: «Изменить» puts it into the composer, sending changes it on the relay and in my chat. */
    @Test fun ownMessageEdited() {
        val (karl, sid) = chatWithKarl(bound = true)
        val bob = AppRun.app.container.client.value!!
        fun said(client: HappierClient, text: String) = runBlocking { client.loadLatest(sid) }
            .let { People.messages(client.transcript(sid).value.rows.values, null).any { it.text == text } }
        compose.onNode(hasSetTextAction()).performTextInput("Идём в субботу")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitUntil(15_000) { said(karl, "Идём в субботу") }
        val id = People.messages(karl.transcript(sid).value.rows.values, null).first { it.text == "Идём в субботу" }.id
        compose.tap(hasText("Идём в субботу"))
        compose.tap(hasText("Изменить"))
        compose.onNode(hasSetTextAction()).performTextReplacement("Идём в воскресенье")
        compose.onNodeWithContentDescription("Отправить").performClick()
        // Karl reads the message again from the relay; my chat shows the new text without a reload.
        compose.waitUntil(15_000) { People.messages(listOfNotNull(runBlocking { karl.currentPeopleRow(sid, id) }), null).singleOrNull()?.text == "Идём в воскресенье" }
        compose.waitUntil(15_000) { People.messages(bob.transcript(sid).value.rows.values, null).any { it.id == id && it.text == "Идём в воскресенье" } }
        PeopleOutbox.release(bob)
    }

    /** The first entry to People asks an account with no name for one; «Потом» puts the question off for a day. */
    @Test fun profilePromptOnFirstEntry() {
        AppRun.signedIn(relay.url)
        compose.waitForText("Работа")
        compose.onNodeWithContentDescription("Люди").performClick()
        compose.waitForText("Как вас зовут?")
        compose.onNodeWithText("Потом").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Как вас зовут?")).fetchSemanticsNodes().isEmpty() }
        assertTrue(AppRun.app.container.prefs.profilePromptLater.orEmpty().startsWith(AppRun.app.container.client.value!!.me.value!!.id))
    }

    /** A message the peer has read (his chat shown sets its read state) shows as read to the sender: on its row and in the chat. */
    @Test fun readByThePeer() {
        val (bob, karl, sid) = withKarl()
        runBlocking {
            bob.sendPeopleMessage(sid, karl.me.value!!.id, "Идём!", null, emptyList(), null, null)
            karl.refreshSession(sid); karl.setReadState(sid, true)
        }
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasContentDescription("Прочитано") and hasAnyAncestor(hasContentDescription("Карл")), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        compose.tap(hasText("Карл"))
        compose.waitForText("Идём!")
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Прочитано").fetchSemanticsNodes().isNotEmpty() }
    }

    /** «Записать кружок» in the composer opens the round recorder over the CameraXRound that PeopleSpace hands in;
     *  CameraX starts on the host's shadow camera (Camera2 named by the manifest), binds the take's use cases and records. */
    @Test fun roundFromTheComposer() {
        val app = AppRun.app
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        for (format in listOf(0x21, 0x22, 0x23)) sizes.addOutputSize(format, Size(640, 480))
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(front).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        shadowOf(front).set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        shadowOf(front).set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", front)
        // An H.264 encoder in the host's codec list, so that the Recorder finds the SD quality and binds.
        val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
        val level = MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline; level = MediaCodecInfo.CodecProfileLevel.AVCLevel4 }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                .setProfileLevels(arrayOf(level)).setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build())
        chatWithKarl()
        compose.onNodeWithContentDescription("Записать кружок").performClick()
        compose.waitForText("Включаем камеру…")
        // The Recorder's video encoder stops at MediaCodec.createPersistentInputSurface, native under Robolectric (null):
        // setInputSurface throws «not a PersistentSurface», the recording ends with an error and the take fails.
        compose.waitUntil(60_000) { compose.onAllNodes(hasText("Видеосообщение не записалось")).fetchSemanticsNodes().isNotEmpty() }
    }
}

