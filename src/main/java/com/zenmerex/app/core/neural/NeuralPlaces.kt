/*
 * Holds four on/off flags, read from a JSON element by looking up one key per flag.
 */
package com.zenmerex.app.core.neural

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import kotlinx.serialization.json.JsonElement

data class NeuralPlaces(
    val chat: Boolean,
    val cage: Boolean,
    val games: Boolean,
    val group: Boolean = false,
) {
    companion object {
        /**
         * A flag is true only when getBool yields exactly true; any other result, including null,
         * gives false.
         */
        fun from(json: JsonElement?): NeuralPlaces =
            NeuralPlaces(
                chat = json.get("chat").getBool() == true,
                cage = json.get("cage").getBool() == true,
                games = json.get("games").getBool() == true,
                group = json.get("group").getBool() == true,
            )
    }
}
