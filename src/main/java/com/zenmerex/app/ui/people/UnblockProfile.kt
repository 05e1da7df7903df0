package com.zenmerex.app.ui.people

import com.zenmerex.app.core.sync.HappierClient

/**
 * Unblocks the person with [id].
 */
suspend fun unblockProfile(client: HappierClient, id: String) { client.unblockPerson(id) }
