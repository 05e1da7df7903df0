/*
 * Carries the inputs for starting a table: rule kind, JSON seats and options, an optional deck and
 * chat, and waiting, which defaults to false.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableRules
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class TableStart(
  val kind: TableRules.Kind,
  val seats: List<JsonObject>,
  val options: Map<String, JsonElement>,
  val deck: List<String>?,
  val chat: String?,
  val waiting: Boolean = false,
)
