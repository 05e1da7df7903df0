package com.zenmerex.app.core.sync

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleKeys
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Holds every argument of HappierClient.updateGroupLambda10 except the last, so the JsonObject
 * given to invoke is supplied as the final argument.
 */
class UpdateGroupCallback(
    private val client: HappierClient,
    private val groupId: String,
    private val flag: Boolean,
    private val onResult: (JsonElement?) -> JsonElement?,
    private val signer: PeopleKeys.Signer,
    private val keys: PeopleKeys,
    private val flag2: Boolean,
    private val people: People,
    private val time: Long
) : (JsonObject) -> Any? {
    override fun invoke(p1: JsonObject): Any? {
        return HappierClient.updateGroupLambda10(
            client,
            groupId,
            flag,
            onResult,
            signer,
            keys,
            flag2,
            people,
            time,
            p1)
    }
}
