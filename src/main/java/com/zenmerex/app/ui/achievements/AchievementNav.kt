package com.zenmerex.app.ui.achievements

import com.zenmerex.app.core.achievements.AchievementPlace
import com.zenmerex.app.ui.chat.AttachmentSource

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

object AchievementNav {
    // No replay: a collector that subscribes later does not get earlier asks.
    val asks = MutableSharedFlow<Ask>(extraBufferCapacity = 4)

    sealed interface Ask {
        data class Game(val id: String) : Ask
        data class Card(val id: String?) : Ask
        data class To(val place: AchievementPlace) : Ask
    }

    /**
     * Unlike asks, keeps the latest id and hands it to every new collector, starting at null.
     */
    val card = MutableStateFlow<String?>(null)

    /** Rendered pictures to be sent as chat attachments. */
    val shares = MutableSharedFlow<AttachmentSource>(extraBufferCapacity = 1)
}
