/*
 * Turns the plugin JSON texts in NEURAL_PLUGINS_JSON into lists of agents, providers and
 * account-service relays, each built once, lazily, on first access. parse walks every text's
 * agents and providers arrays, skips entries without an id and fills in defaults for the other
 * fields. accountServices reads only the first agent of each text and pairs it with that text's
 * connectedAccounts. Both paths rename agent ids through BACKEND_ALIASES, so the ids agree across
 * the lists. Lookups scan the lists in order and return the first match.
 */
package com.zenmerex.app.core.neural

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Danh mục khả năng (capability registry) từ NEURAL_PLUGINS_JSON — provider, agent, và account-service relay.
 */
object NeuralCatalog {
    data class Model(val id: String, val name: String)

    data class Provider(
        val pluginId: String,
        val id: String,
        val name: String,
        val kind: String,
        val websiteUrl: String?,
        val keyUrl: String?,
        val keyRequired: Boolean,
        val protocols: List<String>,
        val models: List<Model>,
    ) {
        /**
         * Joins plugin and provider id, e.g. plugin "p" with provider "x" gives "p/x"; provider()
         * matches on this, so two plugins may reuse the same provider id.
         */
        val key: String get() = "$pluginId/$id"
        val local: Boolean get() = kind == "local"
    }

    data class Agent(
        val pluginId: String,
        val id: String,
        val title: String,
        val cliTitle: String?,
        val binaryName: String?,
        val acceptsProtocols: List<String>,
    )

    data class AccountServiceInfo(
        val relayId: String,
        val agentId: String,
        val title: String,
        val usageIdentity: Boolean,
    )

    /**
     * Raw agent ids are renamed before storage in both agents and account services, so
     * "antigravity" is stored and looked up as "agy".
     */
    private val BACKEND_ALIASES = mapOf("antigravity" to "agy")

    /**
     * Both lists come from a single parse pass, run on the first read of either agents or
     * providers.
     */
    private val parsed: Pair<List<Agent>, List<Provider>> by lazy { parse(NEURAL_PLUGINS_JSON) }

    val agents: List<Agent> get() = parsed.first
    val providers: List<Provider> get() = parsed.second
    val accountServices: List<AccountServiceInfo> by lazy { accountServices(NEURAL_PLUGINS_JSON) }

    internal fun accountServices(texts: List<String>): List<AccountServiceInfo> {
        val out = mutableListOf<AccountServiceInfo>()
        for (text in texts) {
            val root = Json.parseToJsonElement(text)
            val agents = root["agents"]?.getArr()
            if (agents == null || agents.isEmpty()) continue
            // A text with no agents, or whose first agent lacks a string id, adds no account
            // services; any later agents in it are ignored here.
            val rawId = agents.first()["id"]?.getStr() ?: continue
            val agentId = BACKEND_ALIASES[rawId] ?: rawId
            val accounts = root["connectedAccounts"]?.getArr() ?: emptyList()
            for (acct in accounts) {
                val relayId = acct["relayServiceId"]?.getStr() ?: continue
                out += AccountServiceInfo(
                    relayId = relayId,
                    agentId = agentId,
                    title = acct["title"]?.getStr() ?: relayId,
                    usageIdentity = acct["usageIdentity"]?.getBool() == true,
                )
            }
        }
        // Keeps only the first entry seen for each relayId across all texts, so a later plugin
        // cannot replace an earlier plugin's relay.
        return out.distinctBy { it.relayId }
    }

    fun agent(id: String?): Agent? = agents.firstOrNull { it.id == id }
    fun provider(key: String?): Provider? = providers.firstOrNull { it.key == key }
    /**
     * Falls back to the given id when no agent matches, so callers always get some displayable
     * text.
     */
    fun agentTitle(id: String): String = agent(id)?.title ?: id

    internal fun parse(texts: List<String>): Pair<List<Agent>, List<Provider>> {
        val agentsList = mutableListOf<Agent>()
        val providersList = mutableListOf<Provider>()
        for (text in texts) {
            val root = Json.parseToJsonElement(text)
            // A text without a top-level string id contributes neither agents nor providers.
            val pluginId = root["id"]?.getStr() ?: continue
            for (a in root["agents"].getArr() ?: emptyList()) {
                val rawAgentId = a["id"]?.getStr() ?: continue
                val agentId = BACKEND_ALIASES[rawAgentId] ?: rawAgentId
                val title = a["title"]?.getStr() ?: rawAgentId
                val cliTitle = a["cli"]?.get("displayName")?.getStr()
                val binaryName = a["cli"]?.get("binaryName")?.getStr()
                val accepts = a["providerRequirements"]?.get("acceptsProtocols")
                    ?.getArr()?.mapNotNull { it.getStr() } ?: emptyList()
                agentsList += Agent(pluginId, agentId, title, cliTitle, binaryName, accepts)
            }
            for (p in root["providers"].getArr() ?: emptyList()) {
                val pid = p["id"]?.getStr() ?: continue
                val protocols = p["endpoints"]?.getArr()
                    ?.mapNotNull { it["protocol"]?.getStr() } ?: emptyList()
                val modelList = models(p["models"])
                providersList += Provider(
                    pluginId = pluginId,
                    id = pid,
                    name = p["name"]?.getStr() ?: pid,
                    kind = p["kind"]?.getStr() ?: "frontier",
                    websiteUrl = p["websiteUrl"]?.getStr(),
                    keyUrl = p["credential"]?.get("keyUrl")?.getStr(),
                    keyRequired = p["credential"]?.get("required")?.getBool() == true,
                    protocols = protocols,
                    models = modelList,
                )
            }
        }
        return agentsList to providersList
    }

    internal fun models(list: JsonElement?): List<Model> =
        (list.getArr() ?: emptyList()).mapNotNull {
            // Models without an id are dropped, and a model's name falls back to its id.
            val id = it["id"]?.getStr() ?: return@mapNotNull null
            Model(id, it["name"]?.getStr() ?: id)
        }
}
