/*
 * Shows one board game by its id: it reads the game from client.games, builds a GameView, and
 * draws the bar, board, status, last opponent line and buttons, with the end overlay and hint bar
 * laid over the column. A move takes two taps: the first picks a square where one of my legal
 * moves starts, the second sends the matching move through GamePlay.change, whose refusal code is
 * kept for the status line. Selection, refusal, notice and the overlay's closed flag are keyed on
 * id, so opening another game resets them. Sounds play only for plies that arrive after the page
 * first sees the game.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.VoiceOverOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.games.GameChange
import com.zenmerex.app.core.games.GamePlay
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.GameSounds
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.playGameSound
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.HintBar
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.PillButton
import kotlinx.coroutines.launch

/**
 * One chess or draughts game: the board from the player's side, the state in a word, and the
 * player's moves: tap a piece, then a square it may go to ([GamePlay.change] checks the move with
 * the game's rules and tells the assistant's computer). «Обсудить» asks the game's chat to go over
 * the game and opens it ([onOpen]),
 * [onNew] asks for another game.
 */
@Composable
internal fun GamePage(
    client: HappierClient,
    id: String,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    openPlace: (GamesPlace) -> Unit,
    prefs: AppPrefs?,
    onNew: () -> Unit,
) {
    // Collected as state, so every change to the games map recomposes the page.
    val items by client.games.items.collectAsState()
    val game = items[id]?.item
    val scope = rememberCoroutineScope()
    // Square index of the chosen piece, or null when nothing is selected.
    var selected by remember(id) { mutableStateOf<Int?>(null) }
    // Set from each sent move's result, so a later accepted move clears it; while set, the status
    // line reads «Так ходить нельзя».
    var refused by remember(id) { mutableStateOf<String?>(null) }
    // Kept as a MutableState object so that sendGameDiscussion can write its message into it.
    val notice = remember(id) { mutableStateOf<String?>(null) }
    val account by client.accountSettings.collectAsState()
    val settings = GameSettings.of(account)
    // Remembered per game item: a new item from the map builds a new GameView, and the same item
    // reuses the old one.
    val view = game?.let { remember(it) { GameView(it) } }
    val voice = view?.let { rememberGameVoice(it, game.chat, settings.voice, settings.replies) }
    // A piece placed knocks, the end plays the win; what stood when the page opened is silent.
    val plies = view?.replay?.played?.size ?: 0
    // Also keyed on whether the view exists. When the game first arrives, the counter restarts at
    // its ply count. For example, a page that opens with no game (0) and then gets a game with 12
    // plies sets heard to 12, so the old moves make no sound.
    var heard by remember(id, view == null) { mutableStateOf(plies) }
    LaunchedEffect(plies) {
        // The win sound plays if the game is over after the new ply, otherwise the move sound;
        // heard catches up even when sounds are off.
        if (plies > heard && settings.sounds) playGameSound(GameSounds.pcm(if (view?.over == true) GameSounds.Kind.Win else GameSounds.Kind.Move), GameSounds.RATE)
        heard = plies
    }
    var closed by remember(id) { mutableStateOf(false) }
    // Null when the game has no chat, which hides «Обсудить» and gives EndActions null.
    val discuss = game?.chat?.let { chat -> { scope.launch { sendGameDiscussion(client, chat, game, notice, onOpen) }; Unit } }
    Box(Modifier.fillMaxSize()) { Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        PageBar(view?.opponentName ?: "Партия", onBack, Modifier, true, actions = {
            // The game's own voice switch, on at first as «Озвучивать реплики ассистентов» is; offered where its chat speaks.
            voice?.takeIf { it.available }?.let { v -> CircleButton(if (v.on) Icons.Outlined.RecordVoiceOver else Icons.Outlined.VoiceOverOff, "Реплики вслух", v.toggle, active = v.on) }
        })
        // Returning from the Column still lets the overlay and hint bar below run, and each of
        // them checks view and voice again.
        if (view == null || voice == null) {
            AppText("Партия ещё не пришла", Modifier.padding(16.dp))
            return@Column
        }
        // When it isn't my turn, no moves are listed, so nothing can be selected and no marks are
        // drawn.
        val mine = if (view.myTurn) view.replay.moves else emptyList()
        val from = mine.filter { it.path.first() == selected }
        fun tap(sq: Int) {
            // A tap on a target of the selected piece plays that move. Any other tap selects the
            // tapped square if one of my moves starts there, and otherwise clears the selection.
            // For example, with 12 selected and a move to 20, tapping 20 plays it, and tapping 5
            // (no move from 5) clears the selection.
            val move = from.firstOrNull { it.path.last() == sq }
            if (move == null) { selected = sq.takeIf { s -> mine.any { it.path.first() == s } }; return }
            selected = null
            scope.launch {
                // If view.me is null, nothing is sent.
                val me = view.me ?: return@launch
                // The play call gets the move id together with the game's current move count and
                // the current time.
                val done = GamePlay.change(client, id) { it.play(me, move.id, it.moves.size, System.currentTimeMillis()) }
                refused = (done as? GameChange.Refused)?.code
            }
        }
        Column(Modifier.padding(16.dp).widthIn(max = 560.dp).align(Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The board keeps its tap handler while its keys stay; a new selection or position gives it this one.
            key(selected, view) { GameBoard(
                view.replay.last.board, view.draughts,
                BoardMarks(
                    last = view.replay.played.lastOrNull()?.path.orEmpty(), selected = selected,
                    dots = from.filter { it.captured.isEmpty() }.map { it.path.last() },
                    rings = from.filter { it.captured.isNotEmpty() }.map { it.path.last() },
                    check = view.replay.last.check,
                ),
                statusWord(view), Modifier.fillMaxWidth().aspectRatio(1f),
                flipped = view.me == com.zenmerex.app.core.games.Side.Black,
                onSquare = if (view.myTurn) ::tap else null,
            ) }
            AppText(refused?.let { "Так ходить нельзя" } ?: statusWord(view), style = MaterialTheme.typography.titleMedium)
            notice.value?.let { AppText(it, color = MaterialTheme.colorScheme.error) }
            // Tapping the line is handled only when voice is available; otherwise onClick is null.
            view.lastSay?.takeIf { settings.replies }?.let { say -> SayBubble(say.text, speaking = voice.speaking(say), onClick = { voice.tap(say) }.takeIf { voice.available }) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                discuss?.let { PillButton("Обсудить", it, kind = ButtonKind.Secondary) }
                if (view.over) PillButton("Ещё партию", onNew)
                else view.me?.let { me ->
                    PillButton("Сдаться", { scope.launch { GamePlay.change(client, id) { it.resign(me, System.currentTimeMillis()) } } }, kind = ButtonKind.Secondary)
                }
            }
        }
    }
    // Drawn in the outer Box so it covers the page. Closing it sets closed, which lasts until the
    // id changes.
    if (view != null && voice != null) EndOverlay(view, view.over && !closed, null, account, voice, false, EndActions(onNew, discuss, onBack)) { closed = true }
    // Dismissing the hint bar clears the voice's hint.
    voice?.let { v -> HintBar(v.hint, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp)) { v.clearHint() } } }
}
