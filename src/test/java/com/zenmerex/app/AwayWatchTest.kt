package com.zenmerex.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What marks an opening from a notification or link as "from outside" (MainActivity.handleShare). */
class AwayWatchTest {
    @Test
    fun awayUntilResumedAndAgainOnlyWhenLeftWithTheScreenOn() {
        val watch = AwayWatch()
        assertTrue(watch.away)
        watch.resumed()
        assertFalse(watch.away)
        // Screen turned off: the user did not go to another app.
        watch.stopped(screenOn = false)
        assertFalse(watch.away)
        watch.stopped(screenOn = true)
        assertTrue(watch.away)
    }
}
