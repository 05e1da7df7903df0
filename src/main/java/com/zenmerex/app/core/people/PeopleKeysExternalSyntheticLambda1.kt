package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement

/** Binds the captured arguments of the signed-service lambda in [PeopleKeys]. */
class PeopleKeysExternalSyntheticLambda1(
    val text1: String,
    val text2: String,
    val text3: String,
    val element: JsonElement,
    val items: List<*>,
) : (String) -> Any? {
    override fun invoke(value: String): Any? =
        // The captures of signedService's text lambda: chat, signing key, kind, the service data, targets.
        PeopleKeys.serviceText(text1, value, text2, text3, element["byName"]?.str.orEmpty(),
            items.filterIsInstance<Pair<String, Boolean>>(), element["title"]?.str)
}
