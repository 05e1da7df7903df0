/*
 * Builds opponent display data for a game screen: gameOf and namesOf branch on the two Going
 * cases, OpponentFace looks up the opponent's assistant avatar and passes it to ThinkingFace, and
 * statusWord picks one status phrase.
 */
package com.zenmerex.app.ui.games

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameView
import kotlinx.serialization.json.JsonObject

internal fun gameOf(g: Going): PlayGame = when (g) {
    is Going.Board -> PlayGame.of(g.v.game.kind)
    is Going.Table -> PlayGame.of(g.v.kind)
}

internal fun namesOf(g: Going): List<String> = when (g) {
    is Going.Board -> listOf(g.v.opponentName)
    is Going.Table -> g.v.others.map { g.v.nameOf(it) }
}

// Лицо соперника: аватар его ассистента, найденный по ключу в настройках.
// Пока ассистент не известен, аватара нет.
@Composable
fun OpponentFace(view: GameView, settings: JsonObject?, size: Dp,
                 thinking: Boolean = false,
                 mood: AssistantAvatars.Mood = AssistantAvatars.Mood.Neutral,
                 pose: String? = null, speaking: Boolean = false) {
    val model = view.opponent.assistant
    // The lookup reruns only when model or settings changes, and a null model yields a null
    // avatar.
    val avatar = remember(model, settings) { model?.let { Assistants.avatarByKey(settings, it) } }
    ThinkingFace(view.opponentName, avatar, size, thinking, mood = mood, pose = pose, speaking = speaking)
}

// Короткое слово статуса партии; пустая строка — показывать нечего.
fun statusWord(v: GameView): String = when {
    // Branch order sets priority, so a draw offer made during my turn shows the draw text.
    v.drawToMe -> "Предлагает ничью"
    v.myTurn -> "Ваш ход"
    v.thinking -> "Думает…"
    // Only the exact value "rules" matches here; any other stuck value falls through to the empty
    // string.
    v.stuck == "rules" -> "Обновите приложение"
    else -> ""
}
