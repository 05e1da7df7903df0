package com.zenmerex.app.core.neural

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement

/**
 * The Neural Network as the node reports it: agents, providers, their models, key and
 * address state, and the carriers through which each provider serves an agent.
 *
 * A provider's `carriers` lists the agents it serves, so `carrier(id)` returning null means
 * the provider has no route to that agent.
 */
data class NodeNeural(
    val agents: List<NodeAgent>,
    val providers: List<NodeProvider>,
) {
    /** Ids of group-capable agents, or null when there are none. */
    fun groupAgents(): List<String>? =
        agents.filter { it.places.group }.map { it.id }.takeIf { it.isNotEmpty() }

    /**
     * Ids of running agents. The place filter only applies when at least one agent
     * declares any place; otherwise every running agent is returned.
     */
    fun agentsIn(place: (NeuralPlaces) -> Boolean): List<String> {
        // If no agent declares any place, the place filter is skipped so running agents still show
        // up; once any agent declares one, agents with no places are filtered out.
        val anyPlace = agents.any { it.places.chat || it.places.cage || it.places.group || it.places.games }
        // Agents that are not running are never returned, even when the place filter is skipped.
        return agents.filter { it.runs && (!anyPlace || place(it.places)) }.map { it.id }
    }

    /** Providers with a carrier for the agent whose places match the filter. */
    fun providersFor(agentId: String, place: (NeuralPlaces) -> Boolean): List<NodeProvider> =
        providers.filter { p -> p.carrier(agentId)?.let { place(it.places) } == true }

    data class NodeAgent(val id: String, val pluginId: String, val title: String, val runs: Boolean, val places: NeuralPlaces)

    data class Carrier(val agentId: String, val protocol: String, val places: NeuralPlaces)

    data class NodeProvider(
        val key: String,
        val name: String,
        val kind: String,
        val keyUrl: String?,
        val keyRequired: Boolean,
        val hasKey: Boolean,
        val addressRequired: Boolean,
        val hasAddress: Boolean,
        val models: List<NeuralCatalog.Model>,
        val carriers: List<Carrier>,
        val usage: Boolean = false,
    ) {
        /**
         * A missing key or address only blocks readiness when it is required. For example,
         * keyRequired=false with hasKey=false still counts as ready.
         */
        val ready get() = (hasKey || !keyRequired) && (hasAddress || !addressRequired)
        /**
         * If two carriers name the same agent, the first one wins.
         */
        fun carrier(agentId: String): Carrier? = carriers.firstOrNull { it.agentId == agentId }
    }

    companion object {
        fun from(json: JsonElement): NodeNeural? {
            // Any "ok" value other than true yields null rather than an empty network.
            if (getBool(json["ok"]) != true) return null
            // Agents without an id are dropped, and the title falls back to the id.
            val agents = getArr(json["agents"]).orEmpty().mapNotNull { a ->
                val id = getStr(a["id"]) ?: return@mapNotNull null
                NodeAgent(
                    id = id,
                    pluginId = getStr(a["pluginId"]).orEmpty(),
                    title = getStr(a["title"]) ?: id,
                    runs = getBool(a["runs"]) == true,
                    places = NeuralPlaces.from(a["places"]),
                )
            }
            // Providers without a key are dropped. The name falls back to the key, and kind
            // defaults to "frontier".
            val providers = getArr(json["providers"]).orEmpty().mapNotNull { p ->
                val key = getStr(p["key"]) ?: return@mapNotNull null
                NodeProvider(
                    key = key,
                    name = getStr(p["name"]) ?: key,
                    kind = getStr(p["kind"]) ?: "frontier",
                    keyUrl = getStr(p["keyUrl"]),
                    keyRequired = getBool(p["keyRequired"]) == true,
                    hasKey = getBool(p["hasKey"]) == true,
                    addressRequired = getBool(p["addressRequired"]) == true,
                    hasAddress = getBool(p["hasAddress"]) == true,
                    models = NeuralCatalog.models(p["models"]),
                    carriers = getArr(p["carriers"]).orEmpty().mapNotNull { c ->
                        val agentId = getStr(c["agentId"]) ?: return@mapNotNull null
                        // Carriers without an agentId are skipped, and a missing protocol becomes
                        // an empty string.
                        Carrier(agentId, getStr(c["protocol"]).orEmpty(), NeuralPlaces.from(c["places"]))
                    },
                    usage = getBool(p["usage"]) == true,
                )
            }
            return NodeNeural(agents, providers)
        }
    }
}
