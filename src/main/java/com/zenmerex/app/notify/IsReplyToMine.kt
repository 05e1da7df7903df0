/*
 * Decides whether a message concerns the current user: a mention of the login returns true at
 * once, otherwise the replied-to target is looked up in mine, then in the other loaded messages,
 * and only if absent is fetched through the watcher and attributed.
 */
package com.zenmerex.app.notify

import com.zenmerex.app.core.people.Mentions
import com.zenmerex.app.core.people.People

suspend fun isReplyToMine(
    message: People.Message,
    login: String?,
    logins: List<String>,
    mine: List<People.Message>,
    messages: List<People.Message>,
    sessionId: String,
    people: People,
    me: People.Profile,
    watcher: AgentEventWatcher,
): Boolean {
    if (login != null && Mentions.mentions(message.text, login, logins)) return true
    val ref = message.replyTo ?: return false
    // known local target: reply iff it is mine
    if (mine.any { (ref.id != null && it.id == ref.id) || (ref.localId != null && it.localId == ref.localId) }) return true
    // This check runs after the mine check, so a target found here is someone else's and no remote
    // lookup happens.
    if (messages.any { (ref.id != null && it.id == ref.id) || (ref.localId != null && it.localId == ref.localId) }) return false
    // target not loaded: resolve it and check whether it is mine
    val answer = watcher.askedAgain { watcher.answeredRow(sessionId, ref) } ?: return false
    // Ownership comes from attributing the fetched row against me.id; a failed fetch or empty
    // result yields false.
    val attributed = people.messages(listOf(answer), me.id).firstOrNull() ?: return false
    return attributed.mine
}
