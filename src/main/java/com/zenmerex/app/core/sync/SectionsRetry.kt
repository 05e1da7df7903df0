package com.zenmerex.app.core.sync

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.assistants.Assistants
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Adds the sections for [assistant], retrying once a minute while its machine stays
 * listed and active. Unless that succeeds, the tag of [due] leaves `migrating` again.
 */
internal suspend fun AssistantTitles.retrySections(
        assistant: Assistants.Assistant, key: String, due: AssistantTitles.Due) {
    var done = false
    try {
        done = AssistantTitles.addSections(client, assistant, key, due.rework, due.workFolder)
        while (!done) {
            // Retrying stops once the machine is inactive or no longer listed.
            if (client.machines.value[assistant.session.machineId]?.active != true) break
            delay(60_000L)
            done = AssistantTitles.addSections(client, assistant, key, due.rework, due.workFolder)
        }
    } catch (error: CancellationException) {
        // Rethrown so cancellation is not logged as a failure; the finally block still frees the
        // tag.
        throw error
    } catch (error: Exception) {
        AppLog.w("AssistantTitles", "sections of $key", error)
    } finally {
        // Freeing the tag lets a later emission start a fresh attempt; after success the tag stays
        // claimed.
        if (!done) migrating.remove(due.tag)
    }
}
