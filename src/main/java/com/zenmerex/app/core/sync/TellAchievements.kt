/*
 * Wraps client.tellAchievements as a suspend function passing the earned list straight through.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.achievements.Earned

private class TellAchievements(private val client: HappierClient) : suspend (List<Earned>) -> Unit {
    override suspend fun invoke(earned: List<Earned>) {
        client.tellAchievements(earned)
    }
}
