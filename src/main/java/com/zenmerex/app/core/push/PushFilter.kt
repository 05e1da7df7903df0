package com.zenmerex.app.core.push

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.notify.NotifyCategory
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.notify.categoryNotify
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Turns the notification settings and policy into the filter object the relay checks before it
 * delivers a push.
 */
object PushFilter {

    /**
     * failed is on when either errors or limits is on, and request when either permissions or
     * questions is on.
     */
    data class Switches(
        val people: Boolean,
        val assistants: Boolean,
        val work: Boolean,
        val done: Boolean,
        val failed: Boolean,
        val request: Boolean,
    )

    /**
     * Reads the switches from the prefs: the People and Assistants categories, the master switch
     * ([AppPrefs.notificationsEnabled]) for work, and the kinds of events.
     */
    fun switches(prefs: AppPrefs): Switches = Switches(
        people = prefs.categoryNotify(NotifyCategory.People).enabled,
        assistants = prefs.categoryNotify(NotifyCategory.Assistants).enabled,
        work = prefs.notificationsEnabled,
        done = prefs.notifyOnDone,
        failed = prefs.notifyErrors || prefs.notifyLimits,
        request = prefs.notifyPermissions || prefs.notifyQuestions,
    )

    /**
     * The filter body, composed from the policy:
     * - [NotifyPolicy.Mode.None] turns all sections off.
     * - Per-chat Mute is forwarded in `muted`, together with [blocked].
     * - [NotifyPolicy.Mode.Mine] takes the [spawned] chats that are set neither Always nor Mute; with
     *   [NotifyPolicy.permissionsAlways] they go to `requestsOnly`, otherwise to `muted`.
     * All lists come out sorted and distinct.
     */
    fun of(
        s: Switches,
        policy: NotifyPolicy,
        assistantChats: Collection<String>,
        spawned: Collection<String>,
        blocked: Collection<String> = emptyList(),
    ): JsonObject {
        /**
         * None only clears the sections; kinds and the chat lists are still sent unchanged.
         */
        val off = policy.mode == NotifyPolicy.Mode.None
        val mute = policy.chats.filterValues { it == NotifyPolicy.Chat.Mute }.keys
        val always = policy.chats.filterValues { it == NotifyPolicy.Chat.Always }.keys
        // Mine picks the chats this device spawned, except those explicitly set Always or Mute.
        val mine = if (policy.mode == NotifyPolicy.Mode.Mine)
            /**
             * Outside Mine this is empty, so requestsOnly is empty and muted holds only Mute and
             * blocked chats.
             */
            spawned.filter { it !in always && it !in mute } else emptyList()
        val requestsOnly = if (policy.permissionsAlways) mine else emptyList()
        /**
         * A mine chat lands in exactly one of requestsOnly or muted. For example, with spawned [a,
         * b] and a set Always, mine is [b]. With permissionsAlways it goes to requestsOnly,
         * otherwise to muted. A chat that is both muted and blocked appears twice here until ids()
         * drops the repeat.
         */
        val muted = mute + blocked + if (policy.permissionsAlways) emptyList() else mine
        return jsonOf(
            "v" to 1,
            "sections" to jsonOf(
                "people" to (s.people && !off),
                "assistants" to (s.assistants && !off),
                "work" to (s.work && !off),
            ),
            "kinds" to jsonOf(
                "done" to s.done,
                "failed" to s.failed,
                "request" to s.request,
            ),
            "assistantChats" to ids(assistantChats),
            "muted" to ids(muted),
            "requestsOnly" to ids(requestsOnly),
        )
    }

    /**
     * Duplicates are dropped and ids are sorted by natural string order, so the same set yields
     * the same array.
     */
    private fun ids(c: Collection<String>): JsonArray = JsonArray(c.distinct().sorted().map { JsonPrimitive(it) })
}
