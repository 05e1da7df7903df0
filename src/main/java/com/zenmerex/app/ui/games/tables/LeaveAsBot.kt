/*
 * Leaves seat me at table id as a table change, attaching a bot-kind payload and the current time.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A null me returns Refused("not_seated") without calling leave.
 */
internal suspend fun leaveAsBot(client: HappierClient, id: String, me: Int?) { TablePlay.change(client, id) { it.leave(me ?: return@change TableItem.Change.Refused("not_seated"), JsonObject(mapOf("kind" to JsonPrimitive("bot"))), System.currentTimeMillis()) } }
