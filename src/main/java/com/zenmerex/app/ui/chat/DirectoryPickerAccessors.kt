/*
 * Small private wrappers read or write one Compose MutableState each, and because every body is
 * only state.value, reads made during composition subscribe the caller to that state and writes
 * schedule its recomposition.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.sync.HappierClient

// State accessors for the directory picker sheet: small getters that read a Compose
// state value and setters that write a flag or index into one.
private fun pickerText1(state: MutableState<String>): String = state.value
private fun pickerText5(state: MutableState<String>): String = state.value
/**
 * Returns the list reference held in the state, so the caller sees whatever list was last
 * assigned.
 */
private fun pickerEntries8(state: MutableState<List<HappierClient.RemoteEntry>>): List<HappierClient.RemoteEntry> = state.value
private fun pickerFlag11(state: MutableState<Boolean>): Boolean = state.value
private fun setPickerFlag12(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun pickerText14(state: MutableState<String>): String = state.value
private fun pickerFlag17(state: MutableState<Boolean>): Boolean = state.value
private fun setPickerFlag18(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun pickerText20(state: MutableState<String>): String = state.value
private fun pickerFlag23(state: MutableState<Boolean>): Boolean = state.value
private fun setPickerFlag24(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun pickerText26(state: MutableState<String>): String = state.value
private fun pickerIndex29(state: MutableState<Int>): Int = state.value
/**
 * Stores the given Int as is; this helper enforces no range on the index.
 */
private fun setPickerIndex30(state: MutableState<Int>, value: Int) { state.value = value }
