package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonElement

/** Binds the captured arguments of the signed-service lambda in [PeopleKeys]. */
class SignedServiceText(
    val chat: String,
    val from: String,
    val kind: String,
    val service: JsonElement,
    val targets: List<*>,
) : (String) -> Any? {
    override fun invoke(localId: String): Any? =
        // The captures of signedService's text lambda: chat, signing key, kind, the service data, targets.
        PeopleKeys.serviceText(chat, localId, from, kind, service["byName"]?.str.orEmpty(),
            targets.filterIsInstance<Pair<String, Boolean>>(), service["title"]?.str)
}
