/*
 * Settings transform that flips one session's pin: pinned is the current state, so it asks
 * People.pins for the opposite value.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import kotlinx.serialization.json.JsonObject

internal class PinToggleUpdate(
    private val session: SessionInfo,
    private val pinned: Boolean,
) : (JsonObject) -> JsonObject {
    override fun invoke(settings: JsonObject): JsonObject =
        People.pins.withPinned(settings, session.id, !pinned)
}
