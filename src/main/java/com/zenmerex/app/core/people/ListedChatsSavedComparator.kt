/*
 * Puts saved SessionInfo items before unsaved ones, as People.isSaved decides with settings; the
 * flags are negated because false sorts before true.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.SessionInfo

import kotlinx.serialization.json.JsonObject

class ListedChatsSavedComparator<T>(
  private val settings: JsonObject,
) : Comparator<T> {
  override fun compare(
    o1: T,
    o2: T,
  ): Int =
    compareValues(
      !People.isSaved(o1 as SessionInfo, settings),
      !People.isSaved(o2 as SessionInfo, settings),
    )
}
