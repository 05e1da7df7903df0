package com.zenmerex.app.core.people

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
        PeopleKeys.signedServiceLambda1(text1, text2, text3, element, items, value)
}
