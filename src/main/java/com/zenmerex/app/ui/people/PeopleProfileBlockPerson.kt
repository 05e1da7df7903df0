/*
 * Blocks the person whose id and name were fixed at construction, through the client.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

internal class PeopleProfileBlockPerson(
    private val client: HappierClient,
    private val personId: String,
    private val name: String,
) {
    suspend operator fun invoke() {
        client.blockPerson(personId, name)
    }
}
