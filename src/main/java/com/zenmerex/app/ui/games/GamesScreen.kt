package com.zenmerex.app.ui.games

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.LocalKitLook
import com.zenmerex.app.ui.people.localMyFace
import com.zenmerex.app.ui.people.localPersonAvatars
import com.zenmerex.app.ui.people.rememberMyFace

@Composable
fun GamesScreen(
    client: HappierClient,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    open: Pair<String, Long>? = null,
    onOpenChat: ((String) -> Unit)? = null,
    prefs: AppPrefs? = null,
) {
    val avatars by client.avatars.collectAsState()
    // Avatars, the user's own face and the games look are provided here so everything inside the
    // body reads them without extra parameters.
    CompositionLocalProvider(
        localPersonAvatars provides avatars,
        localMyFace provides rememberMyFace(client),
        LocalKitLook provides com.zenmerex.app.ui.common.KitLook.Games,
    ) {
    GamesScreenBody(client = client, modifier = modifier, onBack = onBack, open = open, onOpenChat = onOpenChat, prefs = prefs)
    }
}

/** Сохраняет список мест лобби строками: имена корней + id/имя игры.
 *  Неизвестные токены восстанавливаются как Home. */
private val PlacesSaver: Saver<SnapshotStateList<GamesPlace>, Any> =
    listSaver(
        save = { places ->
            places.map {
                // These tokens must match the strings checked in restore exactly. Renaming one on
                // either side sends saved places back to Home.
                when (it) {
                    GamesPlace.Home -> "home"
                    GamesPlace.Settings -> "settings"
                    GamesPlace.SideSet -> "sideset"
                    GamesPlace.Look -> "look"
                    GamesPlace.Models -> "models"
                    GamesPlace.All -> "all"
                    GamesPlace.Achievements -> "achievements"
                    is GamesPlace.Game -> "game:" + it.id
                    is GamesPlace.Of -> "of:" + it.game.name
                }
            }
        },
        restore = { stored ->
            val restored = mutableStateListOf<GamesPlace>()
            for (token in stored) {
                val place = when {
                    token == "home" -> GamesPlace.Home
                    token == "settings" -> GamesPlace.Settings
                    token == "sideset" -> GamesPlace.SideSet
                    token == "look" -> GamesPlace.Look
                    token == "models" -> GamesPlace.Models
                    token == "all" -> GamesPlace.All
                    token == "achievements" -> GamesPlace.Achievements
                    // Everything after the first "game:" is kept as the id, so ids containing
                    // colons come back intact.
                    token.startsWith("game:") -> GamesPlace.Game(token.removePrefix("game:"))
                    // The game is looked up by the name saved for it. A name that no longer
                    // matches any game restores as Home rather than failing.
                    token.startsWith("of:") -> PlayGame.of(token.removePrefix("of:"))
                        ?.let(GamesPlace::Of) ?: GamesPlace.Home
                    else -> GamesPlace.Home // неизвестный токен — главная
                }
                // Unknown tokens still add a Home entry, so the restored list has the same length
                // as the saved one.
                restored.add(place)
            }
            // Пустой путь — стартовать от главной.
            restored.ifEmpty { restored.apply { add(GamesPlace.Home) } }
        },
    )

private const val PAST_SHOWN = 5
private const val SCORES_SHOWN = 3
private const val NOT_BEGUN = "Не получилось начать партию — проверьте связь и попробуйте ещё раз"
private const val NOT_BEGUN_TITLE = "Партия не началась"
