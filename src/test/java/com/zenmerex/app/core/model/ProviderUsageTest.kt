/*
 * Parses a provider usage snapshot and checks its meters, the most-used meter not yet reset, and
 * freshness.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.crypto.HJson
import org.junit.Assert.assertEquals
import org.junit.Test

class ProviderUsageTest {
    @Test
    fun snapshotGivesItsMetersAndTheMostUsedOneNotYetReset() {
        val now = 1_000_000L
        val snapshot = HJson.parseToJsonElement(
            """{"providerId":"claude","fetchedAtMs":${now - 60_000},"meters":[
              {"meterId":"five_hour","utilizationPct":95,"resetAtMs":${now - 1}},
              {"meterId":"seven_day_opus","label":"Opus","used":30,"limit":40,
               "details":{"modelDisplayName":"Opus 4"},"resetsAt":${now + 3_600_000}},
              {"meterId":"seven_day","remainingPct":"60"},
              {"label":"no id"}]}""",
        )
        val usage = ProviderUsage.parse("usage-1", snapshot, null)!!
        // The entry without a meterId is dropped.
        assertEquals(listOf("five_hour", "seven_day_opus", "seven_day"), usage.meters.map { it.id })
        // seven_day gives only remainingPct, as the string "60", so usedPct is 100 − 60 = 40.
        assertEquals(40.0, usage.meters[2].usedPct)
        val worst = usage.worst(now)!!
        // five_hour at 95% reset 1 ms before now, so it is skipped, and 30 of 40 (75%) beats 40%.
        assertEquals("seven_day_opus", worst.id)
        assertEquals(75.0, worst.usedPct)
        assertEquals("Opus 4", worst.model)
        // Fetched 60 s before now, so not outdated.
        assertEquals(false, usage.outdated(now))
    }
}
