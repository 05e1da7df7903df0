/*
 * Holds one-line helpers that either write a new value into a Compose state holder passed in as a
 * parameter or return that holder's current value. Setters assign the whole value at once, and
 * getters return whatever the holder contains at the moment of the call. No state lives in the
 * file itself: every helper acts only on the holder it receives, so they need no set order of
 * calls.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import kotlinx.serialization.json.JsonObject

// Small read and write accessors for Compose state holders that the group pages use.

private fun setMembersPickerAssistants(state: MutableState<List<Assistants.Assistant>>, list: List<Assistants.Assistant>) { state.value = list }
/**
 * Assigns a new list rather than changing the old one, so the change reaches readers only through
 * this write.
 */
private fun setMembersPickerPairs(state: MutableState<List<Pair<Assistants.Assistant, TeamProfiles.Profile>>>, list: List<Pair<Assistants.Assistant, TeamProfiles.Profile>>) { state.value = list }

private fun setSheetText(state: MutableState<String>, value: String) { state.value = value }
private fun setGroupError(state: MutableState<String>, value: String) { state.value = value }
private fun setGroupPeople(state: MutableState<List<People.Person>>, value: List<People.Person>) { state.value = value }
/**
 * Writes intValue, the Int-specific property of MutableIntState, rather than value.
 */
private fun setGroupIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setGroupDraftText(state: MutableState<String>, value: String) { state.value = value }
/**
 * The value parameter is non-null while the holder allows null, so this helper can set a selection
 * but never clear one.
 */
private fun setSelectedMember(state: MutableState<People.Member?>, value: People.Member) { state.value = value }
/**
 * Internal rather than private, so files elsewhere in the module can call this and the four
 * helpers after it.
 */
internal fun setGroupFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setGroupTag(state: MutableState<String>, value: String) { state.value = value }
internal fun setGroupNote(state: MutableState<String>, value: String) { state.value = value }
internal fun setGroupTitle(state: MutableState<String>, value: String) { state.value = value }
internal fun setGroupSearch(state: MutableState<String>, value: String) { state.value = value }

/**
 * Returns the map as it stands when called; a later write to the holder does not change the
 * returned reference.
 */
private fun currentGroupNames(groupNames: State<Map<String, String>>) = groupNames.value
private fun currentGroupProfile(groupProfile: State<People.Profile?>) = groupProfile.value
private fun currentGroupSessions(groupSessions: State<Map<String, SessionInfo>>) = groupSessions.value
private fun setFriendsText(state: MutableState<String>, value: String) { state.value = value }
private fun setFriendsList(state: MutableState<List<People.Person>>, value: List<People.Person>) { state.value = value }
/**
 * Can return null because the holder's type is nullable, and callers must check for that.
 */
private fun currentFriendProfile(friendProfile: State<People.Profile?>) = friendProfile.value
private fun currentFriendNames(friendNames: State<Map<String, String>>) = friendNames.value
private fun currentFriendSessions(friendSessions: State<Map<String, SessionInfo>>) = friendSessions.value
/**
 * Can return null, so callers must handle that case before reading any JSON fields.
 */
private fun currentFriendsJson(friendsJson: State<JsonObject?>) = friendsJson.value
