/*
 * Runs NodeNeuralApi through a HappierClient whose machine calls are answered by a local lambda,
 * not by a network. The catalog answer lists agents and providers, provider.set stores a key in
 * the saved map, and provider.models answers only for a provider that has a saved key. The first
 * test walks the picker before and after a key is set. The second checks that answers without the
 * expected shape give null.
 */
package com.zenmerex.app.core.neural

import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The AI provider picker: the computer's network of agents and providers, a pasted API key, then the provider's models. */
class ProviderPickerTest {
    /**
     * saved is the only state shared between calls: provider.set writes it, and both hasKey in the
     * catalog and the models answer read it.
     */
    private val saved = mutableMapOf<String, String>()
    private val chat = mapOf("chat" to true)
    private val client = HappierClient(Credentials("https://demo.invalid", "t", ByteArray(32), "secret")).apply {
        // Any method not listed here gets null back from this lambda.
        seedPreviewMachineCalls { _, method, p ->
            when (method) {
                "zenmerex.neural.catalog" -> jsonOf(
                    "ok" to true,
                    "agents" to listOf(mapOf("id" to "claude", "runs" to true, "places" to chat), mapOf("id" to "codex", "runs" to false, "places" to chat)),
                    "providers" to listOf(
                        mapOf("key" to "openrouter", "name" to "OpenRouter", "keyRequired" to true, "hasKey" to ("openrouter" in saved),
                            "carriers" to listOf(mapOf("agentId" to "claude", "protocol" to "anthropic", "places" to chat))),
                        mapOf("key" to "local", "carriers" to listOf(mapOf("agentId" to "claude", "places" to mapOf("games" to true)))),
                    ),
                )
                "zenmerex.neural.provider.set" -> jsonOf("ok" to true).also { saved[p["key"].str!!] = p["apiKey"].str!! }
                "zenmerex.neural.provider.models" -> if (p["key"].str!! in saved) jsonOf("ok" to true, "models" to listOf(mapOf("id" to "m1", "name" to "Model One"), mapOf("name" to "no id")))
                    else jsonOf("ok" to false, "error" to "no key")
                else -> null
            }
        }
    }

    @Test fun pickProviderPasteKeyAndListModels() = runBlocking {
        val before = NodeNeuralApi.catalog(client, "m1")!!
        // codex also lists chat in its places but has runs false, and only claude comes back.
        assertEquals(listOf("claude"), before.agentsIn { it.chat })
        // The local provider's carrier lists only games, not chat, so OpenRouter is the one
        // provider offered for claude in chat.
        val offered = before.providersFor("claude") { it.chat }
        assertEquals(listOf("OpenRouter"), offered.map { it.name })
        // ready is false while the catalog reports hasKey false for this provider.
        assertFalse(offered.single().ready)
        // Without a key the models call answers ok false, and that comes back as an empty list.
        assertEquals(emptyList<Any>(), NodeNeuralApi.models(client, "m1", "openrouter"))

        // The pasted key carries spaces and a newline; saved shows it reached the computer trimmed
        // to sk-or-1.
        assertTrue(NodeNeuralApi.setKey(client, "m1", "openrouter", "  sk-or-1 \n"))
        assertEquals("sk-or-1", saved["openrouter"])
        assertTrue(NodeNeuralApi.catalog(client, "m1")!!.providersFor("claude") { it.chat }.single().ready)
        // The second model has no id and is dropped, so only m1 remains.
        assertEquals(listOf("m1" to "Model One"), NodeNeuralApi.models(client, "m1", "openrouter").map { it.id to it.name })
    }

    /** A computer that does not answer the catalog gives no network rather than a broken one. */
    @Test fun unreadableCatalogIsNone() = runBlocking {
        val silent = HappierClient(Credentials("https://demo.invalid", "t", ByteArray(32), "secret")).apply {
            // Every call answers only with ok set to the string yes, and both catalog and usage
            // turn that answer into null.
            seedPreviewMachineCalls { _, _, _ -> jsonOf("ok" to "yes") }
        }
        assertNull(NodeNeuralApi.catalog(silent, "m1"))
        assertNull(NodeNeuralApi.usage(silent, "m1", "openrouter"))
    }
}
