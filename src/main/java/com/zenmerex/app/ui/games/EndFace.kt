package com.zenmerex.app.ui.games

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.games.GameView

/** Итог партии: заголовок, реплика и лицо соперника. */
class EndFace(
    val title: String,
    val line: String,
    val outcome: GameView.Outcome?,
    val iResigned: Boolean,
    val opponentName: String,
    val say: VoiceLine?,
    /** Лицо соперника: размер, настроение, аватар и признак бота. */
    val face: @Composable (size: Dp, mood: AssistantAvatars.Mood, avatar: String?, bot: Boolean) -> Unit,
    val extra: (@Composable () -> Unit)? = null,
    val crown: Boolean = false,
    val sayFace: (@Composable (size: Dp) -> Unit)? = null,
)
