/*
 * Opens MainActivity on a signed-in chat through the OPEN_SESSION intent and uses the attach sheet
 * twice, first to pick a document and then to take a photo. Robolectric shadows play the system's
 * part: the content resolver serves the document's bytes, and the answer helper finds the
 * started-for-result intent by its action and feeds back a result. The test waits until the chat
 * in the overlay's registry holds two attachments. It then sends and waits for one user item in
 * the transcript that carries both.
 */
package com.zenmerex.app.ui.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zenmerex.app.AppRun
import com.zenmerex.app.MainActivity
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.io.File

/** Attachments from the chat's attach sheet, from MainActivity (a class of its own: FileProvider keeps its first data dir per process). */
@RunWith(RobolectricTestRunner::class)
class ChatAttachTest {
    /**
     * As a class rule, one relay is started before any test runs and is shared by all of the
     * class's tests.
     */
    companion object { @ClassRule @JvmField val relay = AppRun.Relay() }

    private val compose = createEmptyComposeRule()

    @get:Rule val rules = AppRun.withStartup(compose)

    /**
     * The !! makes any use fail at once if the container has no client yet.
     */
    private val client get() = AppRun.app.container.client.value!!

    /**
     * Each wait polls ok for up to 20 s.
     */
    private fun waitFor(ok: () -> Boolean) = compose.waitUntil(20_000, ok)

    /** Opens the computer's chat through OPEN_SESSION. */
    private fun openChat(then: ActivityScenario<MainActivity>.(String) -> Any?) {
        val sid = AppRun.signedInWithChat(relay.url)
        // The chat to open is chosen only by the sessionId extra.
        val open = Intent(AppRun.app, MainActivity::class.java).setAction("com.zenmerex.app.OPEN_SESSION").putExtra("sessionId", sid)
        ActivityScenario.launch<MainActivity>(open).use {
            // The composer's tag appearing marks the chat as open; the steps in then need it on
            // screen.
            waitFor { compose.onAllNodes(hasTestTag(COMPOSER_TAG)).fetchSemanticsNodes().isNotEmpty() }
            it.then(sid)
        }
    }

    /** «Файлы» and «Камера» in the attach sheet: the document picked and the photo taken come back as attachments and go out with the message. */
    @Test fun pickedFileAndPhotoAreSent() = openChat { sid ->
        val answer = { action: String, result: (Intent) -> Intent ->
            var asked: ShadowActivity.IntentForResult? = null
            waitFor { onActivity { a -> asked = generateSequence { shadowOf(a).nextStartedActivityForResult }.firstOrNull { it.intent.action == action } }; asked != null }
            onActivity { shadowOf(it).receiveResult(asked!!.intent, Activity.RESULT_OK, result(asked!!.intent)) }
        }
        val doc = Uri.parse("content://docs/plan.txt")
        // When the app opens this uri, the shadow resolver returns these bytes, so picking the
        // document needs no real provider.
        shadowOf(AppRun.app.contentResolver).registerInputStream(doc, "picked file".byteInputStream())
        compose.onNodeWithContentDescription("Прикрепить").performClick()
        compose.onNodeWithText("Файлы").performClick()
        answer(Intent.ACTION_OPEN_DOCUMENT) { Intent().setData(doc) }
        compose.onNodeWithContentDescription("Прикрепить").performClick()
        compose.onNodeWithText("Камера").performClick()
        // The test writes an 8x8 JPEG to the cache file under camera/ named by the EXTRA_OUTPUT
        // uri's last segment, then returns an empty intent because the photo travels as that file.
        answer(MediaStore.ACTION_IMAGE_CAPTURE) { asked ->
            val photo = File(AppRun.app.cacheDir, "camera/" + asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment)
            photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            Intent()
        }
        // Both picks arrive asynchronously, so sending waits until the chat's attachments number
        // exactly 2.
        waitFor { com.zenmerex.app.ui.assistants.AssistantOverlay.registry.value!!.forSession(sid).attachments.value.size == 2 }
        compose.onNodeWithTag(SEND_TAG).performClick()
        // Items are rebuilt from the transcript rows in seq order; a single user item holding both
        // attachments shows they went out in one message.
        waitFor { ChatNormalizer.normalize(client.transcript(sid).value.rows.values.sortedBy { it.seq }).any { it is ChatItem.User && it.attachments.size == 2 } }
    }
}
