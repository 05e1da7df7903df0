/*
 * Draws the top header of a game's home screen: a panel with rounded bottom corners, painted with
 * the game's three colours, that holds the game art, back and menu buttons, the title, a subtitle
 * and action buttons. The subtitle string is worked out first from the game, its board and the
 * first participant. The layout then stacks a status-bar spacer above a 300dp box, where the art,
 * the top button row and the bottom-left title column overlap. The header holds no state of its
 * own, and taps leave only through the four callbacks passed in.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.tapClickable

// ───────────── Герой-шапка ─────────────

@Composable
internal fun Hero(
    game: PlayGame, settings: GameSettings, participants: List<Assistants.Assistant>,
    onBack: () -> Unit, onNew: () -> Unit, onRules: () -> Unit, onMenu: () -> Unit,
) {
    // The model label is added only when the game has a board, a first participant exists and
    // avatarKey returns a key. Any other case falls back to plain game.sub. For example, a sub of
    // "Chess" becomes "Chess · модель " plus the text that engineLabel returns.
    val sub = if (game.board != null) {
        // getOrNull(0) gives null instead of throwing when the participants list is empty.
        val a = participants.getOrNull(0)
        if (a != null) {
            val key = Assistants.avatarKey(a.session)
            // The engine is read from settings using both the avatar key and the session's agent,
            // then engineLabel turns it into display text together with the assistant.
            if (key != null) "${game.sub} · модель ${engineLabel(a, settings.engineOf(key, a.session.agent))}"
            else game.sub
        } else game.sub
    } else game.sub

    // clip comes before drawBehind, so both gradients are cut to the 34dp bottom corners. The
    // radial centre sits at 85% of the width and 10% of the height, with a radius of 1.3 times the
    // width. On a 400px-wide header that puts the centre at x 340 with a radius of 520.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 34.dp, bottomEnd = 34.dp))
            .drawBehind {
                // радиальный градиент + затемнение снизу
                drawRect(
                    Brush.radialGradient(
                        0f to Color(game.top), 0.5f to Color(game.mid), 1f to Color(game.bottom),
                        center = Offset(size.width * 0.85f, size.height * 0.1f),
                        radius = size.width * 1.3f,
                    )
                )
                // This is drawn after the radial gradient, so it lies on top. It stays transparent
                // over the upper 40% of the height, then ramps to 28% black at the bottom edge,
                // darkening the area behind the white title text.
                drawRect(
                    Brush.verticalGradient(
                        0.4f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.28f)
                    )
                )
            }
    ) {
        Column(Modifier.fillMaxWidth()) {
            // The spacer is as tall as the status-bar inset, so the controls start below the
            // status bar while the gradient still fills the area behind it.
            Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
            // The children of this fixed-height box overlap. They are drawn in order: art, then
            // the top row, then the title column.
            Box(Modifier.fillMaxWidth().height(300.dp)) {
                // The art comes first, so the buttons and text drawn after it stay on top of it.
                HeroArt(game, settings, Modifier.align(Alignment.TopEnd))

                // стеклянная верхняя панель
                Row(
                    Modifier.fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GlassCircle(Icons.AutoMirrored.Outlined.ArrowBack, "Назад", onBack)
                    // The weighted spacer takes all the free width, which pushes the menu button
                    // to the right edge.
                    Spacer(Modifier.weight(1f))
                    GlassCircle(Icons.Outlined.MoreVert, "Ещё", onMenu)
                }

                // заголовок + кнопки действий
                Column(Modifier.align(Alignment.BottomStart).padding(start = 20.dp, end = 20.dp, bottom = 20.dp)) {
                    // The title has no maxLines, so a long title wraps onto more lines at a 40sp
                    // line height.
                    AppText(
                        game.title, color = Color.White, fontSize = 36.sp,
                        fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.6).sp,
                        lineHeight = 40.sp,
                    )
                    // The subtitle is kept to one line and ends with an ellipsis when the added
                    // model label makes it too long.
                    AppText(
                        sub, color = Color.White.copy(alpha = 0.85f), fontSize = 14.5.sp,
                        modifier = Modifier.padding(top = 4.dp), maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )

                    Row(
                        Modifier.padding(top = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // game.ready picks between a clickable white "Новая партия" pill and a
                        // translucent "Скоро" box, so onNew can be reached only for a ready game.
                        if (game.ready) {
                            // shadow is applied before clip so the shadow is not cut away by the
                            // clip. A 25dp corner on a 50dp height gives fully round ends.
                            Row(
                                Modifier.height(50.dp)
                                    .shadow(8.dp, RoundedCornerShape(25.dp))
                                    .clip(RoundedCornerShape(25.dp))
                                    .background(Color.White)
                                    .tapClickable(onClickLabel = "Новая партия", onClick = onNew)
                                    .semantics { role = Role.Button }
                                    .padding(horizontal = 22.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The icon has no content description because the text next to it
                                // already labels the button.
                                Icon(Icons.Outlined.Add, null, tint = Color(0xFF1B1B1F))
                                AppText(
                                    "Новая партия", color = Color(0xFF1B1B1F),
                                    fontSize = 17.sp, fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(start = 8.dp),
                                    softWrap = false, maxLines = 1,
                                )
                            }
                        } else {
                            // This box has no click handler and no button role, so it is only a
                            // label.
                            Box(
                                Modifier.height(50.dp)
                                    .clip(RoundedCornerShape(25.dp))
                                    .background(Color.White.copy(alpha = 0.18f))
                                    .padding(horizontal = 22.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                AppText("Скоро", color = Color.White, fontSize = 17.sp,
                                    fontWeight = FontWeight.Bold)
                            }
                        }
                        // The rules button appears whether or not the game is ready.
                        Row(
                            Modifier.height(50.dp)
                                .clip(RoundedCornerShape(25.dp))
                                .background(Color.White.copy(alpha = 0.18f))
                                .tapClickable(onClickLabel = "Правила", onClick = onRules)
                                .semantics { role = Role.Button }
                                .padding(horizontal = 18.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon has no description; the "Правила" text beside it labels the
                            // button.
                            Icon(Icons.AutoMirrored.Outlined.MenuBook, null, tint = Color.White)
                            AppText(
                                "Правила", color = Color.White, fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(start = 7.dp),
                                softWrap = false, maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
