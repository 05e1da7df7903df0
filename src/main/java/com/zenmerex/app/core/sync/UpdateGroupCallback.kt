package com.zenmerex.app.core.sync

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleKeys
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Holds every argument of HappierClient.updateGroupStep except the last, so the JsonObject
 * given to invoke is supplied as the final argument.
 */
class UpdateGroupCallback(
    private val client: HappierClient,
    private val groupId: String,
    private val sign: Boolean,
    private val change: (JsonElement?) -> JsonElement?,
    private val signer: PeopleKeys.Signer,
    private val keys: PeopleKeys,
    private val asOwner: Boolean,
    private val people: People,
    private val at: Long
) : (JsonObject) -> Any? {
    override fun invoke(metadata: JsonObject): Any? {
        return HappierClient.updateGroupStep(
            client,
            groupId,
            sign,
            change,
            signer,
            keys,
            asOwner,
            people,
            at,
            metadata)
    }
}
