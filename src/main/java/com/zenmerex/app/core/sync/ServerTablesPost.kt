/*
 * Forwards the path and body to the client's post helper unchanged.
 */
package com.zenmerex.app.core.sync

import kotlinx.serialization.json.JsonElement

internal suspend fun HappierClient.serverTablesPost(path: String, body: JsonElement): JsonElement = post(path, body)
