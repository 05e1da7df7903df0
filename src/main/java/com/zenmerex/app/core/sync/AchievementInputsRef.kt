package com.zenmerex.app.core.sync

import com.zenmerex.app.core.achievements.AchievementFacts
import com.zenmerex.app.core.achievements.AchievementState

/** Reference to HappierClient.achievementInputs with its default flag, for countAchievements. */

internal class AchievementInputsRef(private val receiver: HappierClient) : (AchievementState) -> AchievementFacts.Inputs {
    /**
     * Only state is passed, so every other achievementInputs parameter keeps its default value.
     */
    override fun invoke(state: AchievementState): AchievementFacts.Inputs = receiver.achievementInputs(state)
}
