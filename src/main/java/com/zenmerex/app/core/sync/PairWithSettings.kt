package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.SessionInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.serialization.json.JsonObject

/** Pairs each sessions map with the latest account settings. */
internal fun Flow<Map<String, SessionInfo>>.pairWithSettings(
        settings: Flow<JsonObject?>): Flow<Pair<Map<String, SessionInfo>, JsonObject?>> =
    combine(settings) { map, config -> map to config }
