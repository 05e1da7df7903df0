package com.zenmerex.app.core.reports

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.reports.BugReports.part
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A bug report with a file goes to the report receiver in pieces and comes back numbered. (The app log
 * attachment is not used here: its scrubbing patterns are blanked in the first commit and stay so.)
 */
@RunWith(RobolectricTestRunner::class)
class BugReportTest {
    @get:Rule val tmp = TemporaryFolder()

    @After fun stop() = RelayStandIn.stop()

    @Test fun reportWithAFileIsSent() = runBlocking {
        val base = RelayStandIn.start()
        val (creds, _) = AuthService.createAccount(base, null)
        val client = HappierClient(creds, tmp.newFolder("cache"), tmp.newFolder("media"))
        val device = BugReports.Device("1.0", "android", "15", "robolectric", base)
        val log = BugReports.Artifact("steps.txt", "ui-mobile", List(200) { "step $it" }.joinToString("\n")).part()
        val form = BugReports.form("Чат не открывается", "", device, withDiagnostics = false)

        val sent = client.sendBugReport(form, listOf(log), "dev-1") { _, _ -> }

        assertEquals("#1", sent.label)
        val stored = RelayStandIn.current!!.store.reports.single()
        assertEquals(JsonPrimitive(log.size), stored["received"]!!.jsonArray.single())
        assertEquals(JsonPrimitive(true), stored["submitted"])
    }
}
