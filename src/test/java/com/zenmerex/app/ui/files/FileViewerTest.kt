/*
 * Drives the FileViewer composable under Robolectric with files in a temporary folder, or with a
 * loadFile lambda, and then checks what it shows and what it causes: text, counters, error
 * messages, intents and file writes. Each test sets its content once and then acts through
 * semantics nodes found by text or content description. It uses waitUntil wherever the viewer
 * loads or copies off the UI thread. The PDF test swaps the platform's PdfProcessor for BlankPdf
 * through Robolectric's shadow config, so page layout and zoom can be measured without a native
 * renderer. BlankPdf takes its page count from the bytes that the test wrote.
 */
package com.zenmerex.app.ui.files

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import com.zenmerex.app.AppRun
import java.io.File
import java.io.FileInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A chat's files open in the full-screen viewer: a text file shows its text, pages are counted, the viewer closes. */
@RunWith(RobolectricTestRunner::class)
class FileViewerTest {
    /**
     * Declared as rule fields, so JUnit gives each test a fresh composition host and a fresh
     * temporary folder, and TemporaryFolder deletes the files afterwards.
     */
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Two targets are passed with start index 0, so the first file is shown and the counter reads
     * «1 / 2». The trailing lambda is the close callback, which sets closed.
     */
    @Test fun textFileOpensAmongOthersAndCloses() {
        // The expected node text keeps the newline, so the viewer must show the whole file content
        // as a single text node.
        val notes = tmp.newFile("notes.txt").apply { writeText("купить молоко\nпозвонить маме") }
        // 2048 zero bytes; this file only makes the list two entries long.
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
        // Returned only when a refresh is asked for, so seeing its text «готово» proves that the
        // retry reached the viewer.
        val copy = tmp.newFile("log.txt").apply { writeText("готово") }
        // Records the refresh flag of each loadFile call, in call order.
        val asked = mutableListOf<Boolean>()
        // Held in Compose state, so assigning a new path later recomposes FileViewer with a new
        // target and starts a fresh load.
        var shown by mutableStateOf("/home/log.txt")
        compose.setContent {
            FileViewer(
                listOf(FileTarget("m1", shown)),
                loadFile = { t, refresh ->
                    asked += refresh
                    when {
                        // FileNotFoundException is the case the viewer must report as a missing
                        // file, with no retry button.
                        t.name == "gone.txt" -> throw java.io.FileNotFoundException("No such file or directory")
                        // Every first, non-refresh fetch of another name fails with a plain
                        // IOException, which is what produces the «Загрузить заново» button.
                        !refresh -> throw java.io.IOException("timeout")
                        else -> copy
                    }
                },
            ) {}
        }
        compose.onNodeWithText("Загрузить заново").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("готово", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        // Only the first two calls are checked, because the later load of gone.txt also appends to
        // asked. The first call carried refresh=false and the retry carried true.
        assertEquals(listOf(false, true), asked.take(2))
        shown = "/home/gone.txt"
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Файл не найден: /home/gone.txt").fetchSemanticsNodes().isNotEmpty() }
        // This is checked only after the missing-file message has appeared, so the absence of the
        // button is not just a state before loading finishes.
        compose.onNodeWithText("Загрузить заново").assertDoesNotExist()
    }

    /** A file the viewer can't show opens in another app: the chooser gets a view of the file through the app's file provider. */
    @Test fun otherFileOpensInAnotherApp() {
        // The file sits in the app's cache directory, and the expected content URI below ends in
        // cache/data.bin.
        val data = File(AppRun.app.cacheDir, "data.bin").apply { writeBytes(ByteArray(2048)) }
        compose.setContent { FileViewer(FileTarget.local(data)) {} }
        compose.onNodeWithText("Открыть в другом приложении").performClick()
        // The started activity is a chooser, and the viewing intent is carried inside it as
        // EXTRA_INTENT. Robolectric's record of the next started activity yields it.
        val view = shadowOf(AppRun.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The provider authority is the package name followed by .files.
        assertEquals("content://${AppRun.app.packageName}.files/cache/data.bin", view.dataString)
    }

    /** «Сохранить как…»: the file is written where the system's save dialog points. */
    @Test fun otherFileSavedAs() {
        // Each byte holds its own index cut to a byte (0, 1, …, 127, -128, …), so a copy that
        // drops or reorders bytes fails the content comparison.
        val data = tmp.newFile("data.bin").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val out = File(tmp.root, "saved.bin")
        // Replaces the system save dialog: every launch at once dispatches a file URI for out as
        // its result, so no UI is shown.
        val dialog = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Uri.fromFile(out))
                }
            }
        }
        // Provides the fake registry owner through the composition local, so the viewer's launcher
        // registers with it.
        compose.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides dialog) { FileViewer(FileTarget.local(data)) {} } }
        compose.onNodeWithText("Сохранить как…").performClick()
        // The copy runs asynchronously, so the test polls until the output reaches the source's
        // 2048 bytes before comparing contents.
        compose.waitUntil(10_000) { out.length() == 2048L }
        assertTrue(out.readBytes().contentEquals(data.readBytes()))
    }

    /** A PDF shows its pages (the page count read from the file); a double tap zooms the document in. */
    @Test @Config(shadows = [BlankPdf::class]) fun pdfPagesShownAndZoomed() {
        // A minimal PDF body. BlankPdf's pattern needs a word boundary after /Page, so "/Type
        // /Pages" is skipped and the two /Type /Page objects give 2 pages.
        val pdf = tmp.newFile("plan.pdf").apply { writeText("%PDF-1.4\n1 0 obj <</Type /Pages /Count 2>> endobj\n2 0 obj <</Type /Page>> endobj\n3 0 obj <</Type /Page>> endobj\n%%EOF") }
        compose.setContent { FileViewer(FileTarget.local(pdf)) {} }
        // Returns null instead of failing while the page is not yet composed, so waitUntil can
        // poll it.
        fun page(n: Int) = compose.onAllNodesWithContentDescription("Страница $n").fetchSemanticsNodes().firstOrNull()
        compose.waitUntil(10_000) { page(1) != null }
        val fit = page(1)!!.size.width
        compose.onNodeWithContentDescription("Страница 1").performTouchInput { doubleClick() }
        // A page more than twice its fitted width counts as zoomed in.
        compose.waitUntil(10_000) { page(1)!!.size.width > fit * 2 }
        // Finds the vertically scrollable list that supports scroll-to-index, and scrolls to index
        // 1 so the second page gets composed.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToIndex(1)
        compose.waitUntil(10_000) { page(2) != null }
    }
}

/** Test-only: the platform's PDF engine (pdfium) is native and absent here; this one counts the file's pages and leaves them blank. */
@Implements(className = "android.graphics.pdf.PdfProcessor")
class BlankPdf {
    /**
     * Page count set by create and read back by getNumPages.
     */
    private var pages = 0
    @Implementation fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        // Reads the whole descriptor as text and counts page-object matches; no real parsing takes
        // place.
        pages = Regex("/Type\\s*/Page\\b").findAll(FileInputStream(input.fileDescriptor).readBytes().decodeToString()).count()
    }
    @Implementation fun getNumPages() = pages
    /**
     * Every page reports the same fixed size, so page boxes differ only by the viewer's own
     * scaling.
     */
    @Implementation fun getPageWidth(index: Int) = 612
    @Implementation fun getPageHeight(index: Int) = 792
    /**
     * Page retain and release are no-ops because there is no native handle to keep.
     */
    @Implementation fun retainPage(index: Int) {}
    @Implementation fun releasePage(index: Int) {}
    /**
     * Leaves the bitmap untouched, so every page renders blank.
     */
    @Implementation fun renderPage(index: Int, out: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forPrinting: Boolean) {}
    @Implementation fun ensurePdfDestroyed() {}
}
