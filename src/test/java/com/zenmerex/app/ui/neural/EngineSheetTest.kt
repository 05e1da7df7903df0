package com.zenmerex.app.ui.neural

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenmerex.app.AppRun
import com.zenmerex.app.AppRun.waitForText
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.AssistantEngineSheet
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The assistant's engine sheet: a provider of models on the assistant's computer, its API key pasted there. */
@RunWith(RobolectricTestRunner::class)
class EngineSheetTest {
    private val compose = createComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(AppRun.startup).around(compose)

    @Test fun providerWithoutKeyTakesTheKeyThenOffersTheSwitch() {
        val saved = mutableMapOf<String, String>()
        val chat = mapOf("chat" to true)
        val session = SessionInfo("s1", 3, true, 0, 0, 0, null, false, jsonOf("machineId" to "m1", "name" to "Ася"), 0, null, 0, null, "plain", 0, null, null, null, 0, null)
        val client = HappierClient(Credentials("https://demo.invalid", "t", ByteArray(32), "secret")).apply {
            seedPreview(listOf(session), listOf(MachineInfo("m1", true, 0, jsonOf("host" to "Стол"), null, null, false)))
            seedPreviewMachineCalls { _, method, p ->
                when (method) {
                    "zenmerex.neural.catalog" -> jsonOf("ok" to true, "agents" to listOf(mapOf("id" to "claude", "runs" to true, "places" to chat)),
                        "providers" to listOf(mapOf("key" to "openrouter", "name" to "OpenRouter", "keyRequired" to true, "hasKey" to ("openrouter" in saved),
                            "carriers" to listOf(mapOf("agentId" to "claude", "protocol" to "anthropic", "places" to chat)))))
                    "zenmerex.neural.provider.set" -> jsonOf("ok" to true).also { saved[p["key"].str!!] = p["apiKey"].str!! }
                    else -> jsonOf("ok" to true, "models" to emptyList<Any>())
                }
            }
        }
        compose.setContent { AssistantEngineSheet(client, Assistants.Assistant(session, "a1"), onDismiss = {}) }
        compose.waitForText("Сервис моделей")
        compose.onAllNodes(hasText("Сервис моделей")).onLast().performClick()
        compose.waitForText("OpenRouter")
        compose.onAllNodes(hasText("OpenRouter")).onLast().performClick()
        compose.waitForText("Ключ OpenRouter")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("sk-or-1")
        compose.onAllNodes(hasText("Подключить")).onLast().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Нужно перезапустить", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(mapOf("openrouter" to "sk-or-1"), saved)
    }
}
