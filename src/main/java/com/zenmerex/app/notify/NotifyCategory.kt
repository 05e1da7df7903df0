package com.zenmerex.app.notify

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.OwnAssistants
import kotlinx.serialization.json.JsonObject

/** The device-local watch→notify mapping — which kinds of sessions notify
 *  (the "что уведомлять" panel). Categories are stable keys, so adding a fourth is
 *  one enum value + one [of] rule.
 *
 *  Ordering: the more specific category wins — an own-assistant chat is Assistants even
 *  though chats are People at large. */
enum class NotifyCategory(val key: String, val title: String) {
    /**
     * Keys are the stable identifiers; titles are display text only.
     */
    People("people", "Люди"),
    Assistants("assistants", "Ассистенты"),
    Work("work", "Работа"),
    ;

    companion object {
        fun of(s: SessionInfo, settings: JsonObject? = null): NotifyCategory =
            when {
                // This check must stay above the plain chat branch, which would otherwise claim
                // own-assistant chats as People.
                com.zenmerex.app.core.people.People.isChat(s) &&
                    OwnAssistants.isOwnChat(s, OwnAssistants.botKeys(settings).keys) -> Assistants
                com.zenmerex.app.core.people.People.isChat(s) -> People
                // This covers assistant sessions that are not chats.
                com.zenmerex.app.core.assistants.Assistants.isAssistant(s) -> Assistants
                else -> Work
            }
    }
}
