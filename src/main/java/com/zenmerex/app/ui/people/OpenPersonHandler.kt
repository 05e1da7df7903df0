/*
 * Turns peopleHomeContentOpenWith into a one-argument person callback. The chat-opening callback,
 * client, coroutine scope and the shared busy, error and round states are captured once, and each
 * call passes them on together with the chosen person.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

private class OpenPersonHandler(
    private val onOpenChat: (String) -> Unit,
    private val client: HappierClient,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val error: MutableState<String?>,
    private val round: MutableIntState,
) : (People.Person) -> Unit {
    override fun invoke(person: People.Person) {
        peopleHomeContentOpenWith(onOpenChat, client, scope, busy, error, round, person)
    }
}
