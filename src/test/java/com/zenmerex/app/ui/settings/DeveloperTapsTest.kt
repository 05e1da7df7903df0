package com.zenmerex.app.ui.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeveloperTapsTest {
    @Test
    fun sevenQuickTapsOpenTheMenuAndALongPauseStartsOver() {
        var taps = 0
        var at = 0L
        val steps = (1..7).map { i ->
            DeveloperTaps.step(taps, at, i * 1_000L, open = false).also { taps = it.taps; at = i * 1_000L }
        }
        assertTrue(steps.last().unlock)
        assertFalse(steps.dropLast(1).any { it.unlock })
        assertEquals("Ещё 4 нажатия — и откроется меню разработчика", steps[2].note)
        val afterPause = DeveloperTaps.step(6, 10_000L, 13_001L, open = false)
        assertEquals(1, afterPause.taps)
        assertFalse(afterPause.unlock)
    }
}
