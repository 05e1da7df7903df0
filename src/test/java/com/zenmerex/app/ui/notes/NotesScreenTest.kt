/*
 * Composes `NotesScreen` on the client of an `OnlineComputerRule` and drives notes, folders and
 * file notes through their menus. Each test first stores its starting items with `c.plans.save`
 * and waits for the list to show them. It then taps through the UI and waits with a timeout until
 * `c.plans.items` holds the expected change. The file-picking tests swap in an
 * `ActivityResultRegistry` that answers every launch at once with chosen file URIs. Share actions
 * are read back from the Robolectric shadow of the app as the next started activity.
 */
package com.zenmerex.app.ui.notes

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zenmerex.app.AppRun
import com.zenmerex.app.core.memory.OnlineComputerRule
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.ui.people.sealIntoChat
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The notes screen AndroidShell shows, against the relay stand-in: a note kept on another device is listed, a folder made from the "+" menu is kept and opened. */
@RunWith(RobolectricTestRunner::class)
class NotesScreenTest {
    /**
     * Order 0 makes this the outer rule, so the online client exists before the compose rule
     * starts and is torn down after it.
     */
    @get:Rule(order = 0) val online = OnlineComputerRule()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun listAndNewFolder() {
        val c = online.client
        runBlocking { c.plans.save(PlanItem.made(PlanType.Note, "Покупки", "молоко")) }
        compose.setContent { NotesScreen(c) }
        // Waiting for the title makes sure the saved note has reached the screen before the "+"
        // menu is used.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Покупки")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("Новая заметка, папка или файл").performClick()
        compose.onNodeWithText("New folder").performClick()
        // Matching the focused editable node picks the name field the folder dialog focused, even
        // if other editable fields are on screen.
        compose.onNode(hasSetTextAction() and isFocused()).performTextInput("Дом")
        compose.onNodeWithText("Создать").performClick()
        // `it.item` is nullable, so entries without an item are skipped by the safe calls. The
        // wait passes once any stored folder is titled «Дом».
        compose.waitUntil(10_000) { c.plans.items.value.values.any { it.item?.type == PlanType.Folder && it.item?.title == "Дом" } }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Папка пустая")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A note's page menu: moved into a folder, shared as text, then deleted (archived) and put back from the undo bar. */
    @Test fun noteMovedDeletedAndRestored() {
        val c = online.client
        val note = PlanItem.made(PlanType.Note, "Покупки", "молоко")
        val home = PlanItem.made(PlanType.Folder, "Дом")
        runBlocking { c.plans.save(note); c.plans.save(home) }
        // Reads the note's current stored copy on each call, so the waits below see later changes.
        // It returns null when the note is not stored or its entry has no item.
        fun stored() = c.plans.items.value.values.mapNotNull { it.item }.firstOrNull { it.id == note.id }
        compose.setContent { NotesScreen(c) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Покупки")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Покупки").performClick()
        compose.onNodeWithContentDescription("Действия с заметкой").performClick()
        compose.onNodeWithText("Перенести в…").performClick()
        // `onLast` takes the last of the nodes titled «Дом» when more than one is on screen.
        compose.onAllNodes(hasText("Дом")).onLast().performClick()
        // The move is checked by the stored `folder` field, which must now hold the folder's id.
        compose.waitUntil(10_000) { stored()?.folder == home.id }

        compose.onNodeWithContentDescription("Действия с заметкой").performClick()
        compose.onNodeWithText("Поделиться").performClick()
        // Sharing starts a chooser. The intent it carries sits in the chooser's `EXTRA_INTENT`,
        // and its `EXTRA_TEXT` must hold the note body.
        val sent = shadowOf(AppRun.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("молоко"))

        compose.onNodeWithContentDescription("Действия с заметкой").performClick()
        compose.onNodeWithText("Удалить").performClick()
        // Deleting archives the note instead of removing it. The stored copy stays readable with
        // `archived` set, which is what lets «Вернуть» clear the flag again.
        compose.waitUntil(10_000) { stored()?.archived == true }
        compose.onNodeWithText("Вернуть").performClick()
        compose.waitUntil(10_000) { stored()?.archived == false }
    }

    /** «Add files»: the picked file is copied in, put up sealed and kept as a file note. */
    @Test fun pickedFileKept() {
        val c = online.client
        // The expected size below is read from this file, so the stored file note must record the
        // same byte length.
        val file = File(AppRun.app.cacheDir, "plan.txt").apply { writeText("палатка, котелок") }
        val picked = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    // Answers the launch at once with a one-item list of URIs, the shape a
                    // multi-file pick returns. `input` and `options` are ignored.
                    dispatchResult(requestCode, listOf(Uri.fromFile(file)))
                }
            }
        }
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picked) { NotesScreen(c) } }
        compose.onNodeWithContentDescription("Новая заметка, папка или файл").performClick()
        compose.onNodeWithText("Add files").performClick()
        // Matching on the recorded size ties the file note to this file's bytes.
        compose.waitUntil(15_000) { c.plans.items.value.values.any { it.item?.type == PlanType.File && it.item?.file?.size == file.length() } }
    }

    /** Two files picked at once under one name: both show while they are put away, and both are kept. */
    @Test fun sameNamedFilesKept() {
        val c = online.client
        // Two files both named plan.txt sit in directories a and b. Each holds 2,000,000 bytes
        // filled with the code of its directory's letter, so their contents differ while their
        // names collide.
        val files = listOf("a", "b").map { File(AppRun.app.cacheDir, "$it/plan.txt").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2_000_000) { _ -> it[0].code.toByte() }) } }
        val picked = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, files.map(Uri::fromFile))
                }
            }
        }
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picked) { NotesScreen(c) } }
        compose.onNodeWithContentDescription("Новая заметка, папка или файл").performClick()
        compose.onNodeWithText("Add files").performClick()
        // Exactly two file notes must be stored, so one replacing the other under the shared name
        // fails the wait. The longer timeout allows for the two larger files.
        compose.waitUntil(30_000) { c.plans.items.value.values.count { it.item?.type == PlanType.File } == 2 }
    }

    /** «Сделать делом» on a note's page: the note becomes an undated task, and the undo bar says where it went. */
    @Test fun noteTurnedIntoTask() {
        val c = online.client
        val note = PlanItem.made(PlanType.Note, "Покупки", "молоко")
        runBlocking { c.plans.save(note) }
        compose.setContent { NotesScreen(c) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Покупки")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Покупки").performClick()
        compose.onNodeWithContentDescription("Действия с заметкой").performClick()
        compose.onNodeWithText("Сделать делом").performClick()
        compose.onNodeWithText("Без даты").performClick()
        // The conversion keeps the note's id, so the item is looked up directly by `note.id` and
        // only its type must change.
        compose.waitUntil(10_000) { c.plans.items.value[note.id]?.item?.type == PlanType.Task }
        // `assertExists` runs right after the wait, so the undo bar must still be shown when the
        // type change lands.
        compose.onNodeWithText("«Покупки» теперь дело: «Планы» → «Без даты»").assertExists()
    }

    /** A file note opens on its page: the file comes down from the notes' place and «Поделиться» sends it. */
    @Test fun fileNoteShared() {
        val c = online.client
        val file = File(AppRun.app.cacheDir, "plan.txt").apply { writeText("палатка, котелок") }
        runBlocking {
            // `sealIntoChat` puts the file up under the `account-notes` place and returns the
            // reference the file note stores. `!!` fails the test if it returns null.
            val ref = sealIntoChat(c, "account-notes", file, "plan.txt", "text/plain", asFile = true)!!
            c.plans.save(PlanItem.made(PlanType.File, "plan.txt").copy(file = ref))
        }
        compose.setContent { NotesScreen(c) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("plan.txt")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("plan.txt").performClick()
        // The share button is matched only when enabled, so the wait covers the time the file
        // takes to come down.
        val share = hasContentDescription("Поделиться") and isEnabled()
        compose.waitUntil(10_000) { compose.onAllNodes(share).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(share).performClick()
        val sent = shadowOf(AppRun.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Unlike the text share above, this send intent is checked only by its action.
        assertEquals(Intent.ACTION_SEND, sent.action)
    }

    /** An open folder's menu: renamed, then removed after the confirmation, its note going back to the top. */
    @Test fun folderRenamedAndRemoved() {
        val c = online.client
        val home = PlanItem.made(PlanType.Folder, "Дом")
        val note = PlanItem.made(PlanType.Note, "Покупки", "молоко").copy(folder = home.id)
        runBlocking { c.plans.save(home); c.plans.save(note) }
        fun stored(id: String) = c.plans.items.value[id]?.item
        compose.setContent { NotesScreen(c) }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Дом")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Дом").performClick()
        compose.onNodeWithContentDescription("Действия с папкой").performClick()
        compose.onNodeWithText("Переименовать").performClick()
        // Matching an editable node whose text is «Дом» picks the rename field prefilled with the
        // current name. `performTextReplacement` then swaps the whole text.
        compose.onNode(hasSetTextAction() and hasText("Дом")).performTextReplacement("Дача")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitUntil(10_000) { stored(home.id)?.title == "Дача" }
        compose.onNodeWithContentDescription("Действия с папкой").performClick()
        compose.onNodeWithText("Комментировать").performClick()
        compose.onNodeWithText("Удалить папку").performClick()
        // Removing the folder must both archive it and clear the `folder` of the note inside, so
        // the wait checks the two conditions together.
        compose.waitUntil(10_000) { stored(home.id)?.archived == true && stored(note.id)?.folder == null }
    }
}
