package com.zenmerex.app.core.neural

import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient

/**
 * Client side of the paired node's neural layer (which providers it has, their models,
 * live usage). Except for setKey, a machine rpc that fails returns null/empty rather
 * than throwing.
 */
object NodeNeuralApi {
    private const val CATALOG = "zenmerex.neural.catalog"
    private const val PROVIDER_MODELS = "zenmerex.neural.provider.models"
    private const val PROVIDER_SET = "zenmerex.neural.provider.set"
    private const val PROVIDER_USAGE = "zenmerex.neural.provider.usage"

    /**
     * Catching Throwable also covers a reply that NodeNeural.from cannot read, so a bad payload
     * gives null as well.
     */
    suspend fun catalog(client: HappierClient, machineId: String): NodeNeural? = try {
        NodeNeural.from(
            client.machineRpc(machineId, CATALOG, jsonOf(), 15_000L),
        )
    } catch (_: Throwable) { null }

    /** Store an API key on the node for one provider. Returns whether the node saved it. */
    suspend fun setKey(client: HappierClient, machineId: String, key: String, apiKey: String): Boolean {
        // Not wrapped in try, so a failing rpc throws to the caller instead of returning false.
        val r = client.machineRpc(
            machineId, PROVIDER_SET,
            jsonOf("key" to key, "apiKey" to apiKey.trim()), 20_000L,
        )
        // A missing or non-boolean "ok" counts as not saved.
        return get(r, "ok").getBool() == true
    }

    /** Models the node's provider returned; empty if the call fails or is not ok. */
    suspend fun models(client: HappierClient, machineId: String, key: String): List<ModelInfo> {
        val r = try {
            client.machineRpc(machineId, PROVIDER_MODELS, jsonOf("key" to key), 25_000L)
        } catch (_: Throwable) {
            null
        }
        val list = if (r != null && get(r, "ok").getBool() == true) NeuralCatalog.models(get(r, "models")) else null
        // Only id and name come from the node; the other two fields stay null and empty.
        return (list ?: emptyList()).map { ModelInfo(it.id, it.name, null, emptyList()) }
    }

    /** Live usage readings the node read from the provider, as LimitCards readings; null if the call fails or is not ok. */
    suspend fun usage(client: HappierClient, machineId: String, key: String): List<LimitCards.ServiceReading>? {
        val r = try {
            client.machineRpc(machineId, PROVIDER_USAGE, jsonOf("key" to key), 25_000L)
        } catch (_: Throwable) {
            null
        }
        // Returning null here lets callers tell a failed or not-ok call apart from the readings of
        // an ok reply.
        if (r == null || get(r, "ok").getBool() != true) return null
        return LimitCards.readings(get(r, "readings"))
    }
}
