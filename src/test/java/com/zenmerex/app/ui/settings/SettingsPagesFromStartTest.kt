package com.zenmerex.app.ui.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.tap
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.auth.DevicePairing
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.core.voice.SpeechNodes
import com.zenmerex.app.ui.shell.Space
import com.zenmerex.stubs.relay.RelayStandIn
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

/** Settings' root (its search and its foot) and pages that SettingsFromStartTest does not open, from the start on a phone. */
// The recorder measures a take by System.currentTimeMillis: instrumented, that is Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", instrumentedPackages = ["com.zenmerex.app.core.voice.AndroidAudioRecorder"])
class SettingsPagesFromStartTest {
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    /** Apps → Settings, then [body]. */
    private fun settings(body: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        compose.waitForText("Работа")
        compose.onNode(hasContentDescription(Space.Apps.label, substring = true) and
            SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.waitForText("Премиум")
        body(it)
    }

    private fun shown(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** A row's keyword typed in the root's search finds it, and the result opens its page. */
    @Test fun searchOpensTheFoundPage() {
        AppRun.signedIn(relay.url)
        settings {
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("ключ anthropic")
            compose.tap(hasText("Добавить ключ API"), scroll = false)
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Подключить") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** «Общие MCP-серверы»: a server added by its command line reaches the account. */
    @Test fun sharedMcpServerAdded() {
        AppRun.signedIn(relay.url)
        val client = AppRun.app.container.client.value!!
        settings {
            compose.tap(hasText("Общие MCP-серверы"))
            compose.tap(hasText("Добавить сервер"))
            compose.onNodeWithTag("mcp-name").performTextInput("github")
            compose.onNodeWithTag("mcp-command").performTextInput("npx -y server-github")
            compose.tap(hasText("Добавить"), scroll = false)
            AppRun.until<Any> { runBlocking { client.mcpServers() }.singleOrNull()?.takeIf { it.command == "npx" } }
        }
    }

    /** «Приглашения»: a new invite's code goes out through the phone's share sheet. */
    @Test fun inviteSharedFromThePhone() {
        AppRun.signedIn(relay.url)
        val client = AppRun.app.container.client.value!!
        settings {
            compose.tap(hasText("Приглашения"))
            compose.tap(hasText("Новое приглашение"))
            compose.onNode(hasSetTextAction()).performTextInput("Оле")
            compose.tap(hasText("Создать"), scroll = false)
            compose.tap(hasText("Отправить другу"), scroll = false)
            val sent = shadowOf(AppRun.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertTrue("Сервер: ${relay.url}" in sent.getStringExtra(Intent.EXTRA_TEXT)!!)
            assertEquals("Оле", runBlocking { client.invites() }!!.single().note)
        }
    }

    /** Seven quick taps on «О приложении» list the developer menu; its memory-work switch reaches the account. */
    @Test fun developerMenuAfterSevenTaps() {
        AppRun.signedIn(relay.url)
        val client = AppRun.app.container.client.value!!
        settings {
            val about = compose.onAllNodes(hasText("О приложении") and hasClickAction()).onFirst().performScrollTo()
            repeat(7) { about.performClick() }
            compose.tap(hasText("Меню разработчика"))
            compose.tap(hasText("Показать работу памяти"))
            compose.waitUntil(20_000) { MemoryTraces.settingsOf(client.accountSettings.value).on }
        }
    }

    /** «Подключить устройство» shows a QR; a new device that reads it asks in, is let in here and gets this account. */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "+xxhdpi") fun newDeviceJoinsByTheQr() {
        AppRun.signedIn(relay.url)
        settings {
            compose.tap(hasText("Подключить устройство"))
            shown("подходит одному телефону")
            val bitmap = compose.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
            val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
            val invite = DevicePairing.parse(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)!!
            var joined: ByteArray? = null
            val newDevice = thread { joined = runBlocking { DevicePairing.NewDevice(invite, "Планшет").run {} }?.machineKey }
            compose.tap(hasText("Коды совпадают — впустить"))
            compose.waitForText("«Планшет» вошло в ваш аккаунт.")
            newDevice.join(20_000)
            assertArrayEquals(AppRun.app.container.client.value!!.creds.machineKey, joined)
        }
    }

    /** A text file picked on «Сообщить о проблеме» goes up with the report (the app log stays home: its scrubbing patterns are blanked). */
    @Test fun bugReportWithAFile() {
        AppRun.signedIn(relay.url)
        val log = File(AppRun.app.filesDir, "journal.txt").apply { writeText("связь пропала в 10:41\n") }
        settings { scenario ->
            compose.tap(hasText("Сообщить о проблеме"))
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Связь пропадает")
            compose.tap(hasText("Выбрать"))
            scenario.onActivity {
                val asked = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
                val picked = Intent().setData(FileProvider.getUriForFile(it, "${it.packageName}.files", log))
                it.activityResultRegistry.dispatchResult(asked.requestCode, Activity.RESULT_OK, picked)
            }
            shown("journal.txt")
            compose.tap(hasText("Журнал приложения"))
            compose.tap(hasText("Отправить"))
            compose.waitForText("Отчёт #1 принят. Спасибо!")
            val stored = RelayStandIn.current!!.store.reports.single()
            assertTrue("journal.txt" in stored["artifacts"].toString())
            assertEquals("[${log.length()}]", stored["received"].toString())
        }
    }

    /** «Мой голос»: 16 s read into the microphone are enrolled on the computer, which keeps the sample and reports it back. */
    @Test fun myVoiceEnrolledOnTheComputer() {
        AppRun.signedInWithChat(relay.url)
        val client = AppRun.app.container.client.value!!
        val id = AppRun.until { client.machines.value.values.firstOrNull { it.active }?.id }
        // The speech computer is chosen on another device (this app has no picker for it); it has the voices module.
        runBlocking { client.setSpeechNode(SpeechNodes.Kind.Stt, id); NodeModules.install(client, id, "voices") }
        shadowOf(AppRun.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var fed = 0
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                val n = minOf(size, 16 * 16_000 - fed)
                for (i in 0 until n) data[offset + i] = (8000 * sin((fed + i) * 0.2)).toInt().toShort()
                return n.also { fed += it }
            }
        } }
        settings {
            compose.tap(hasText("Голос и речь"))
            compose.tap(hasText("Мой голос"))
            compose.tap(hasText("Записать голос"))
            shown("Прочитайте вслух")
            ShadowSystemClock.advanceBy(Duration.ofSeconds(16))
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Готово") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.tap(hasText("Готово"), scroll = false)
            shown("16 с")
            val standIn = RelayStandIn.current!!
            val kept = standIn.computer.told(standIn.store.accounts.values.first { id in it.machines }, "zenmerex.voices")["sample"] as JsonObject
            assertEquals(16L, kept["seconds"]!!.jsonPrimitive.long)
        }
    }
}
