/*
 * Describes the agent that plays a game and converts it to and from JSON. The fields are the
 * agent, an optional model and effort, connected services and a provider. Unknown keys survive in
 * extra. toJson lays the known fields over extra and removes the key of each unset field, so stale
 * copies in extra never reappear in the output.
 */
package com.zenmerex.app.core.games

import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.neural.ProviderSelection
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Движок партии: [agent] — непрозрачный id агента; [model] и [effort] —
 * необязательные модель и усилие.
 */
data class GameEngine(
    val agent: String,
    val model: String? = null,
    /**
     * Усилие рассуждения агента.
     * `null` = не задано.
     */
    val effort: String? = null,
    /**
     * Подключённые сервисы агента; в JSON пишутся, только если
     * [provider] не задан.
     */
    val connectedServices: JsonObject? = null,
    /** Прочее из объекта — не теряем при round-trip. */
    val extra: Map<String, JsonElement> = emptyMap(),
    /**
     * Выбор нейросети — пишется в JSON только когда задан.
     */
    val provider: ProviderSelection? = null,
) {
    /**
     * Passes the bindingsByServiceId object to ConnectedAccounts.choiceOf. It passes null when
     * connectedServices is absent, or when that key is missing from it or is not an object.
     */
    val account: ConnectedAccounts.Choice?
        get() =
            ConnectedAccounts.choiceOf(
                getObj(connectedServices?.get("bindingsByServiceId")),
            )

    fun toJson(): JsonObject =
        JsonObject(
            buildMap {
                putAll(extra)
                put("agent", JsonPrimitive(agent))
                if (model != null) put("model", JsonPrimitive(model)) else remove("model")
                if (effort != null) put("effort", JsonPrimitive(effort)) else remove("effort")
                val cs = connectedServices
                // On output, connectedServices and provider exclude each other. When both are set,
                // only "provider" is written.
                if (cs != null && provider == null) {
                    put("connectedServices", cs)
                } else {
                    remove("connectedServices")
                }
                val p = provider
                // The provider is written as an object that holds only its key.
                if (p != null) put("provider", jsonOf("key" to p.key)) else remove("provider")
            },
        )

    companion object {
        fun from(json: JsonElement?): GameEngine? {
            val o = getObj(json) ?: return null
            val agent = getStr(o["agent"])?.takeIf { it.isNotBlank() } ?: return null
            // A blank or missing agent rejects the whole engine, while a blank model or effort
            // becomes null. All five known keys, provider included, are left out of extra, so the
            // raw provider value is never carried over through extra.
            return GameEngine(
                agent = agent,
                model = getStr(o["model"])?.takeIf { it.isNotBlank() },
                effort = getStr(o["effort"])?.takeIf { it.isNotBlank() },
                connectedServices = getObj(o["connectedServices"]),
                extra = o - setOf("agent", "model", "effort", "connectedServices", "provider"),
                provider = ProviderSelection.from(o["provider"]),
            )
        }
    }
}
