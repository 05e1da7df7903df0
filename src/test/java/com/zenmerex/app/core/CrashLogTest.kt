package com.zenmerex.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CrashLogTest {
    @get:Rule val tmp = TemporaryFolder()

    /** A crash on a thread is written by the installed handler; the next start moves it into AppLog. */
    @Test fun crashIsKeptAndReportedOnNextStart() {
        val dir = tmp.newFolder("crash")
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var chained = false
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> chained = true }
        try {
            CrashLog.install(dir, "1.0 (1)", process = null)
            val t = Thread({ throw IllegalStateException("boom") }, "worker")
            t.start(); t.join()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertTrue("the previous handler still runs", chained)
        assertTrue(java.io.File(dir, "last-crash.txt").isFile)

        assertTrue(CrashLog.report(dir))
        val log = AppLog.snapshot()
        assertTrue(log.any { it.contains("W/Crash: приложение закрылось с ошибкой: ") && it.contains("поток worker") })
        assertTrue(log.any { it.contains("IllegalStateException: boom") })
        assertEquals(0, dir.listFiles()!!.size)
        assertFalse("nothing is reported twice", CrashLog.report(dir))
    }

    /** The log keeps the newest 500 lines and hands each line to the sink too. */
    @Test fun appLogKeepsNewestLinesAndFeedsTheSink() {
        val seen = mutableListOf<String>()
        AppLog.sink = { level, tag, msg, _ -> seen += "$level/$tag:$msg" }
        try {
            repeat(510) { AppLog.i("T", "line $it") }
            AppLog.w("T", "bad", RuntimeException("why"))
        } finally {
            AppLog.sink = null
        }
        val log = AppLog.snapshot()
        assertEquals(500, log.size)
        assertTrue(log.last().endsWith("W/T: bad — RuntimeException: why"))
        assertFalse(log.any { it.endsWith(" line 10") })
        assertEquals("W/T:bad", seen.last())
        assertEquals(511, seen.size)
    }
}
