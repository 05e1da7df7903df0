package com.zenmerex.app.ui.files

import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenmerex.app.AppRun
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A chat's files open in the full-screen viewer: a text file shows its text, pages are counted, the viewer closes. */
@RunWith(RobolectricTestRunner::class)
class FileViewerTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    @Test fun textFileOpensAmongOthersAndCloses() {
        val notes = tmp.newFile("notes.txt").apply { writeText("купить молоко\nпозвонить маме") }
        val other = tmp.newFile("data.bin").apply { writeBytes(ByteArray(2048)) }
        var closed = false
        compose.setContent {
            FileViewer(listOf(FileTarget.local(notes), FileTarget.local(other)), 0) { closed = true }
        }
        compose.onNodeWithText("notes.txt").assertExists()
        compose.onNodeWithText("купить молоко\nпозвонить маме").assertExists()
        compose.onNodeWithText("1 / 2").assertExists()
        compose.onNodeWithContentDescription("Закрыть").performClick()
        assertTrue(closed)
    }

    /** A failed fetch offers a retry that fetches afresh; a file the computer no longer has says so with no retry. */
    @Test fun failedAndMissingFetches() {
        val copy = tmp.newFile("log.txt").apply { writeText("готово") }
        val asked = mutableListOf<Boolean>()
        var shown by mutableStateOf("/home/log.txt")
        compose.setContent {
            FileViewer(
                listOf(FileTarget("m1", shown)),
                loadFile = { t, refresh ->
                    asked += refresh
                    when {
                        t.name == "gone.txt" -> throw java.io.FileNotFoundException("No such file or directory")
                        !refresh -> throw java.io.IOException("timeout")
                        else -> copy
                    }
                },
            ) {}
        }
        compose.onNodeWithText("Загрузить заново").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("готово", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf(false, true), asked.take(2))
        shown = "/home/gone.txt"
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Файл не найден: /home/gone.txt").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Загрузить заново").assertDoesNotExist()
    }

    /** A file the viewer can't show opens in another app: the chooser gets a view of the file through the app's file provider. */
    @Test fun otherFileOpensInAnotherApp() {
        val data = File(AppRun.app.cacheDir, "data.bin").apply { writeBytes(ByteArray(2048)) }
        compose.setContent { FileViewer(FileTarget.local(data)) {} }
        compose.onNodeWithText("Открыть в другом приложении").performClick()
        val view = shadowOf(AppRun.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://${AppRun.app.packageName}.files/cache/data.bin", view.dataString)
    }
}
