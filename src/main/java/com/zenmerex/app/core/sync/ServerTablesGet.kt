/*
 * Forwards the path to the client's get helper and returns its JSON.
 */
package com.zenmerex.app.core.sync

import kotlinx.serialization.json.JsonElement

internal suspend fun HappierClient.serverTablesGet(path: String): JsonElement = get(path)
