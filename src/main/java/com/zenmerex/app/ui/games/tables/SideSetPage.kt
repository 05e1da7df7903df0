/*
 * A Compose screen for editing a side set. The chosen cards appear as ten slots in two rows of
 * five, and a catalog of SIDE_KINDS appears in rows of six, each with a copy badge. Buttons reset
 * the set or finish the edit. Every edit goes through the caller's `selected` state, so both grids
 * recompose from the same list. Finishing launches updateSideSet in the caller's scope and hands
 * it the local error flag, which shows a dismissible banner while it is true.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.tapClickable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * `selected` belongs to the caller, so the picks outlive this page. `art` styles every card face
 * drawn here, in both grids.
 */
@Composable
internal fun SideSetPage(
    cosmetic: Cosmetic, selected: MutableState<List<String>>, art: DeckArt,
    scope: CoroutineScope, happier: HappierClient, onDone: () -> Unit,
) {
    // Remembered per composition and starts false. It goes to updateSideSet on Done and is cleared
    // only by dismissing the banner.
    val error = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Ошибка сохранения — ненавязчивый баннер.
        if (error.value) {
            // Shown above the set only while the flag is true. Dismissing it sets the flag back to
            // false, so the banner disappears until the next failed save.
            Notice(
                "Не сохранилось — проверьте связь и попробуйте ещё раз",
                actionLabel = "Понятно",
                onDismiss = { error.value = false },
            )
        }

        // Текущий набор: 10 слотов в 2 ряда по 5 в общем CardSurface.
        SectionHead(
            "Ваш набор",
            "${selected.value.size} из 10 · колоды «${cosmetic.short}»",
        )
        CardSurface(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(top = 16.dp, bottom = 12.dp)) {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Subtracts 32dp of margin and four 6dp gaps, then splits the rest five ways,
                    // capped at 56dp. For example, a 360dp width gives (360-32-24)/5 = 60.8, so
                    // 56dp. A 280dp width gives 44.8dp.
                    val slot = minOf(56.dp, (maxWidth - 32.dp - 6.dp * 4) / 5) // 5 в ряд с gap 6
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        repeat(2) { rowIx ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The slot index runs 0 to 9 across both rows.
                                repeat(5) { colIx ->
                                    val idx = rowIx * 5 + colIx
                                    // getOrNull gives null past the end of the list. Filled cards
                                    // therefore come first and empty slots follow. With 7 cards,
                                    // slots 7 to 9 are empty, and any entries past index 9 are not
                                    // drawn.
                                    val card = selected.value.getOrNull(idx)
                                    if (card != null) {
                                        // The removal lambda is remembered per card value, not per
                                        // slot. Two copies of one card pass the same value to
                                        // removeSideSetItem rather than their index.
                                        val rm = remember(card) { { selected.removeSideSetItem(card) } }
                                        Box(
                                            Modifier
                                                .tapClickable(onClickLabel = "Убрать", onClick = rm)
                                                .semantics {
                                                    // Screen readers hear the card words followed by the
                                                    // remove action, since the card image itself carries
                                                    // no text.
                                                    contentDescription = "${sideWords(card)}, убрать"
                                                    role = Role.Button
                                                },
                                        ) {
                                            // Empty slots are sized slot by slot×1.4, which
                                            // matches this card size.
                                            TableCard(CardFace.Side(card, art), slot)
                                        }
                                    } else {
                                        // Пустой слот — пунктирная рамка с плюсом.
                                        Box(
                                            Modifier.size(slot, slot * 1.4f)
                                                .dashed(
                                                    color = MaterialTheme.colorScheme.primary, radius = 8.dp, width = 2.dp,
                                                    fill = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                                                ),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            // Decorative, so it has no description. The slot has
                                            // no click action.
                                            Icon(Icons.Outlined.Add, null, tint = MaterialTheme.colorScheme.primary)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Row(
                    Modifier.padding(start = 18.dp, top = 14.dp, end = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Decorative icon beside the hint text.
                    Icon(Icons.Outlined.Info, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    AppText(
                        "Нажмите на карту, чтобы убрать", Modifier.padding(start = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // Каталог SIDE_KINDS по 6 в ряд, каждой карты не больше 2 копий.
        SectionHead("Добавить", "каждой не больше ${copiesWord(2)}")
        CardSurface(Modifier.fillMaxWidth()) {
            BoxWithConstraints(Modifier.fillMaxWidth().padding(vertical = 16.dp)) {
                // Uses 24dp of margin, five 8dp gaps and six columns, capped at 52dp. For example,
                // 360dp gives (360-24-40)/6 ≈ 49.3dp, and 420dp gives 52dp.
                val slot = minOf(52.dp, (maxWidth - 24.dp - 8.dp * 5) / 6)
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // chunked(6) can leave a shorter last row. CenterHorizontally keeps that row
                    // centred under the full ones.
                    SIDE_KINDS.chunked(6).forEach { ring ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.Top,
                        ) {
                            ring.forEach { card ->
                                val inDeck = selected.value.count { it == card }
                                val atMax = inDeck >= 2   // карта набрана до лимита
                                val deckFull = selected.value.size >= 10  // все 10 слотов заняты
                                // For example, a card already chosen twice gets atMax, so it
                                // cannot be added. Once the list holds 10 cards, every catalog
                                // card is disabled, even ones not yet chosen.
                                val canAdd = !atMax && !deckFull   // можно добавить ещё копию
                                // Remembered per card. It passes the card value to addSideSetItem,
                                // and tapClickable receives canAdd as its enabled flag.
                                val add = remember(card) { { selected.addSideSetItem(card) } }
                                Box(
                                    Modifier
                                        .tapClickable(canAdd, "Добавить", add)
                                        .semantics {
                                            // Adds the current copy count only when the card is
                                            // already in the set.
                                            contentDescription = sideWords(card) +
                                                if (inDeck > 0) ", в наборе $inDeck" else ""
                                            role = Role.Button
                                        },
                                ) {
                                    // lifted marks cards that have reached the two-copy limit.
                                    TableCard(CardFace.Side(card, art), slot, lifted = atMax)
                                    // The badge appears only for cards already in the set. It is
                                    // grey at the limit and amber below it. The offset pushes it
                                    // past the card's top-right corner.
                                    if (inDeck > 0) {
                                        Box(
                                            Modifier.align(Alignment.TopEnd).offset(10.dp, (-8).dp)
                                                .heightIn(min = 22.dp).clip(RoundedCornerShape(11.dp))
                                                .background(if (atMax) MaterialTheme.colorScheme.onSurfaceVariant else Color(0xFFF2C14E))
                                                .padding(horizontal = 6.dp, vertical = 3.dp),
                                            contentAlignment = Alignment.TopStart,
                                        ) { AppText("×$inDeck", color = if (atMax) MaterialTheme.colorScheme.surface else Color(0xFF2A2110), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.labelSmall) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
        ) {
            // Replaces the whole list with sortedSet of DEFAULT_SIDE_DECK and discards the current
            // picks. Nothing is saved until Done is pressed.
            val onDefault = remember {
                { selected.value = sortedSet(TableCards.DEFAULT_SIDE_DECK) }
            }
            PillButton(
                "Обычный",
                onDefault,
                kind = ButtonKind.Secondary,
                icon = Icons.Outlined.RestartAlt,
                modifier = Modifier.weight(1f),
            )
            // Reads selected.value when tapped, not when composed. The trailing Unit makes the
            // lambda return Unit instead of the launched Job. The lambda is rebuilt whenever
            // scope, happier or onDone change.
            val onDone2 = remember(scope, happier, onDone) { { scope.launch { updateSideSet(happier, selected.value, onDone, error) }; Unit } }
            // Enabled only while TableCards.isSideDeck accepts the current list. The buttons share
            // the row equally through weight(1f).
            PillButton("Готово", onDone2, enabled = TableCards.isSideDeck(selected.value), modifier = Modifier.weight(1f))
        }
        // Static text. The random draw of 4 cards it describes is not performed on this page,
        // which only edits the set.
        AppText(
            "Перед партией из набора случайно берутся 4 карты — ваша рука на всю партию. Набор видите только вы; карты, которые сыграли, видят все.",
            Modifier.padding(start = 6.dp, top = 12.dp, end = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
