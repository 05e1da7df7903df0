/*
 * Packages the shell's navigation state into one callback, so a caller that has only a key and an
 * optional stamp can trigger diveTo without holding its seventeen other arguments.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry

import kotlinx.serialization.json.JsonObject

/**
 * The state holders are captured as objects, so each call reads their values at that moment, while
 * tabsFollow, a plain Boolean, is fixed when the handler is built.
 */
private fun diveToHandler(
	registry: ChatRegistry,
	client: HappierClient,
	sessions: State<Map<String, SessionInfo>>,
	assistantSettings: State<JsonObject?>,
	assistantKey: MutableState<String?>,
	screen: MutableState<Screen>,
	space: MutableState<Space>,
	railPlace: MutableState<String>,
	askedHere: MutableState<Boolean>,
	paneAsk: MutableIntState,
	me: State<People.Profile?>,
	peopleKey: MutableState<String?>,
	currentKey: MutableState<String>,
	chatOpen: MutableState<Boolean>,
	returns: SnapshotStateList<Return>,
	settingsStart: MutableState<String?>,
	tabsFollow: Boolean,
): (String, Long?) -> Unit = { key, stamp ->
	diveTo(registry, client, sessions, assistantSettings, assistantKey, screen, space, railPlace, askedHere, paneAsk, me, peopleKey, currentKey, chatOpen, returns, settingsStart, tabsFollow, key, stamp)
}
