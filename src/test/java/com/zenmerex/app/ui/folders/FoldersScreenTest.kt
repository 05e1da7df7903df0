/*
 * Runs FoldersScreen under Robolectric against OnlineComputerRule's client. The home directory of
 * the rule's machine is real local disk, which the tests write before UI actions and check
 * afterwards. Rule order 0 brings the online computer up before the Android compose rule at order
 * 1 starts its activity. Each test composes the screen and waits for a name to appear. It then
 * acts through menus and dialogs and checks the effect on files, the clipboard, settings or the
 * callbacks it passed in.
 */
package com.zenmerex.app.ui.folders

import androidx.activity.ComponentActivity
import android.content.ClipboardManager
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.zenmerex.app.AppRun
import com.zenmerex.app.core.memory.OnlineComputerRule
import com.zenmerex.app.ui.files.LocalRemoteFiles
import com.zenmerex.app.ui.files.RemoteFiles
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Folders on the computer stand-in: a folder made from "+"; a text file edited while it changed on the computer asks, and "overwrite" keeps the phone's text. */
@RunWith(RobolectricTestRunner::class)
class FoldersScreenTest {
    /**
     * The lower order makes this rule wrap the compose rule, so the client exists before any
     * activity or composition starts.
     */
    @get:Rule(order = 0) val online = OnlineComputerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Listings arrive asynchronously from the computer, so this polls the whole tree for any node
     * with the text, for up to 15 seconds.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun newFolderAndSaveOverAChangedFile() {
        val c = online.client
        // homeDir of the rule's machine is a local path the test can write directly; the !!
        // operators fail the test at once if the machine or its home is absent.
        val home = File(c.machines.value[online.machineId]!!.homeDir!!)
        val file = File(home, "todo.txt").apply { writeText("one") }
        compose.setContent { FoldersScreen(c, AppRun.app.container.prefs, onBack = {}, onOpenChat = {}, onNewChatIn = { _, _ -> }) }
        waitForText("todo.txt")

        // «Создать» is both the add button's content description and the dialog's confirm text.
        // The button is found by description here, and the dialog button by text further down.
        compose.onNodeWithContentDescription("Создать").performClick()
        compose.onNodeWithText("Новая папка").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Дом")
        compose.onNodeWithText("Создать").performClick()
        // The folder is checked on disk first and only then in the listing, so both the
        // computer-side effect and the refresh are covered.
        compose.waitUntil(10_000) { File(home, "Дом").isDirectory }
        waitForText("Дом")

        compose.onNodeWithText("todo.txt").performClick()
        waitForText("one")
        compose.onNode(hasSetTextAction()).performTextReplacement("phone one")
        // The computer's copy changes after the editor loaded «one», which is the conflict the
        // save has to detect.
        file.writeText("computer")
        compose.waitForIdle()
        // Back is dispatched on the UI thread through the activity's dispatcher; with unsaved
        // edits this brings up the save prompt.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Сохранить").performClick()
        waitForText("Файл изменён")
        compose.onNodeWithText("Перезаписать").performClick()
        compose.waitUntil(10_000) { file.readText() == "phone one" }
        assertEquals("phone one", file.readText())
        // The earlier folder creation is still intact after the overwrite.
        assertTrue(File(home, "Дом").isDirectory)
    }

    /** A file's menu (long press): its path is copied, then it is deleted on the computer after the confirmation. */
    @Test fun filePathCopiedAndFileDeleted() {
        val c = online.client
        val file = File(c.machines.value[online.machineId]!!.homeDir!!, "todo.txt").apply { writeText("one") }
        compose.setContent { FoldersScreen(c, AppRun.app.container.prefs, onBack = {}, onOpenChat = {}, onNewChatIn = { _, _ -> }) }
        // Each call waits for the file, long-presses it and picks an item, so the second call
        // reopens the menu that the first one closed.
        fun menu(item: String) {
            waitForText("todo.txt")
            compose.onNodeWithText("todo.txt").performTouchInput { longClick() }
            compose.onNodeWithText(item).performClick()
        }

        menu("Скопировать путь")
        // The clipboard's first item must hold the file's full local path.
        assertEquals(file.path, AppRun.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        menu("Удалить")
        // This «Удалить» is the confirmation button; the menu item with the same text was already
        // clicked inside menu.
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(10_000) { !file.exists() }
    }

    /** A folder that can't be read says why; «Повторить» lists it once it is there. */
    @Test fun failedListingRetried() {
        val c = online.client
        val dir = File(c.machines.value[online.machineId]!!.homeDir!!, "later")
        // startPath names a folder that does not exist yet, so the first listing fails and offers
        // «Повторить».
        compose.setContent { FoldersScreen(c, AppRun.app.container.prefs, onBack = {}, onOpenChat = {}, onNewChatIn = { _, _ -> }, startPath = dir.path) }
        waitForText("Повторить")
        // The folder and its file are created only after the error is shown, so the listing can
        // succeed only through the retry.
        File(dir, "plan.txt").apply { parentFile!!.mkdirs() }.writeText("x")
        compose.onNodeWithText("Повторить").performClick()
        waitForText("plan.txt")
    }

    /** Hidden files show once the menu says so; the tiles switch to a list, kept in the settings. */
    @Test fun hiddenFilesAndTiles() {
        val c = online.client
        // A dot-file that the screen hides until «Показывать скрытые» is turned on.
        File(c.machines.value[online.machineId]!!.homeDir!!, ".env").writeText("A=1")
        val prefs = AppRun.app.container.prefs
        compose.setContent { FoldersScreen(c, prefs, onBack = {}, onOpenChat = {}, onNewChatIn = { _, _ -> }) }
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Показывать скрытые").performClick()
        waitForText(".env")
        compose.onNodeWithContentDescription("Показать списком").performClick()
        compose.onNodeWithContentDescription("Показать плиткой").assertExists()
        // Switching to the list writes false to prefs.foldersGrid.
        assertFalse(prefs.foldersGrid)
        // The hidden file stays visible after the layout change, so the hidden-files switch
        // survives it.
        waitForText(".env")
    }

    /** A new file can't take the name of a hidden file the list doesn't show, so that file is not emptied. */
    @Test fun newFileKeepsAHiddenFile() {
        val c = online.client
        val home = File(c.machines.value[online.machineId]!!.homeDir!!)
        File(home, "todo.txt").writeText("one")
        val env = File(home, ".env").apply { writeText("A=1") }
        compose.setContent { FoldersScreen(c, AppRun.app.container.prefs, onBack = {}, onOpenChat = {}, onNewChatIn = { _, _ -> }) }
        waitForText("todo.txt")
        compose.onNodeWithContentDescription("Создать").performClick()
        compose.onNodeWithText("Новый файл").performClick()
        // The name matches the hidden file, which is not in the visible list at this point.
        compose.onNode(hasSetTextAction()).performTextInput(".env")
        compose.onNodeWithText("Такое имя уже есть").assertExists()
        compose.onNodeWithText("Создать").assertIsNotEnabled()
        // The file keeps its content, so nothing was created over it.
        assertEquals("A=1", env.readText())
    }

    /** The chats whose folder is open are listed with its files; a tap opens the chat. */
    @Test fun folderChatOpens() {
        val c = online.client
        // Takes the first session in the client's map; the screen is expected to count exactly one
        // chat, as «Чаты · 1» shows.
        val chat = c.sessions.value.values.first()
        val opened = mutableListOf<String>()
        compose.setContent { FoldersScreen(c, AppRun.app.container.prefs, onBack = {}, onOpenChat = { opened += it }, onNewChatIn = { _, _ -> }) }
        waitForText("Чаты · 1")
        // The chat title may match several nodes, and the last one is tapped.
        compose.onAllNodes(hasText(chat.title)).onLast().performClick()
        assertEquals(listOf(chat.id), opened)
    }

    /** «Просмотр» in a file's menu fetches it from the computer into the viewer, as MainActivity hands the files on. */
    @Test fun fileViewedFromTheComputer() {
        val c = online.client
        File(c.machines.value[online.machineId]!!.homeDir!!, "todo.txt").writeText("купить молоко")
        compose.setContent {
            // Supplies LocalRemoteFiles with a RemoteFiles built on the app and this client, which
            // is where «Просмотр» fetches the file from.
            CompositionLocalProvider(LocalRemoteFiles provides RemoteFiles(AppRun.app) { c }) {
                FoldersScreen(c, AppRun.app.container.prefs, onBack = {}, onOpenChat = {}, onNewChatIn = { _, _ -> })
            }
        }
        waitForText("todo.txt")
        compose.onNodeWithText("todo.txt").performTouchInput { longClick() }
        compose.onNodeWithText("Просмотр").performClick()
        waitForText("купить молоко")
    }
}
