/*
 * Reads and writes one boolean flag kept in a settings JSON object under a versioned key; shown
 * reads it and into writes it.
 */
package com.zenmerex.app.core.inbox

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.with
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object InboxChannel {
    const val SETTINGS_KEY = "homeagentInboxV1"

    /**
     * When the lookup yields no boolean, the channel counts as shown, so a missing setting means
     * true.
     */
    fun shown(settings: JsonObject?): Boolean {
        val doc: JsonElement? = settings
        return doc.get(SETTINGS_KEY).get("channel").getBool() ?: true
    }

    fun into(settings: JsonObject, shown: Boolean): JsonObject =
        settings.with(SETTINGS_KEY, jsonOf("v" to 1, "channel" to shown))
}
