/*
 * Converts the provider choice kept in session metadata to and from JSON: from returns null unless
 * the input is an object with a non-blank key, and toJson writes a version field and leaves model
 * out when it is null.
 */
package com.zenmerex.app.core.neural

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The app's provider selection stored in session metadata under METADATA_KEY; may be absent. */
data class ProviderSelection(val key: String, val model: String? = null) {
    companion object {
        const val METADATA_KEY = "homeagentProviderV1"
        fun from(json: JsonElement?): ProviderSelection? {
            val k = json.getObj()?.get("key").getStr()?.ifBlank { null } ?: return null
            // A blank model is treated as absent, so {"key":"a","model":" "} gives
            // ProviderSelection("a", null).
            return ProviderSelection(k, get(json, "model").getStr()?.ifBlank { null })
        }
    }

    fun toJson(): JsonObject = if (model == null) jsonOf("v" to 1, "key" to key)
    else jsonOf("v" to 1, "key" to key, "model" to model)
}
