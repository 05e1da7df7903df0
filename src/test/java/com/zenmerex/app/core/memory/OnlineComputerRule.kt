package com.zenmerex.app.core.memory

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.runBlocking
import org.junit.rules.TemporaryFolder
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/** [onlineComputer] as a rule: signed in with one linked computer before the test; client and relay stand-in stopped after it. */
class OnlineComputerRule : TestRule {
    private val dir = TemporaryFolder()
    lateinit var client: HappierClient
    lateinit var machineId: String

    override fun apply(base: Statement, description: Description): Statement = dir.apply(object : Statement() {
        override fun evaluate() {
            try {
                runBlocking { onlineComputer(dir.root) }.let { (c, m) -> client = c; machineId = m }
                base.evaluate()
            } finally {
                if (::client.isInitialized) client.stop(false)
                RelayStandIn.stop()
            }
        }
    }, description)
}
