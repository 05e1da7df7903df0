/*
 * Builds the body of the table look settings page: a save-failure notice, a preview scene, a
 * two-tab switch, and rows of picture tiles for the table style, board, draughts and chess sets,
 * cloth and deck. Every tile click passes a settings change to saveSettings or chooseLook,
 * together with the shared scope, client and saveFailed flag. The notice at the top reads that
 * same flag and clears it. The tableTab state is shared by the preview and the switch. Tab 0 shows
 * the board and piece pickers, and any other value shows the cloth and deck pickers, while the
 * table row and the footer text show on both tabs.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.grants.CosmeticCatalog
import com.zenmerex.app.core.grants.CosmeticKind
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.SegmentedControl
import com.zenmerex.app.ui.common.fieldColor
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.common.PictureTile
import com.zenmerex.app.ui.games.BoardDress
import com.zenmerex.app.ui.games.BoardLook
import com.zenmerex.app.ui.games.LocalBoardDress

import kotlinx.coroutines.CoroutineScope

/**
 * Body of the table look page: the save error notice, the dressed preview, the tab switch
 * and the table, board, piece, cloth and deck pickers.
 */
@Composable
internal fun ColumnScope.TableLookSection(
    look: BoardLook,
    draughtsPick: String,
    chessPick: String,
    ownedIds: Set<String>,
    saveFailed: MutableState<Boolean>,
    tableStyle: TableStyle,
    lit: Boolean,
    felt: Felt,
    selectedDeck: Cosmetic,
    tableTab: MutableState<Int>,
    scope: CoroutineScope,
    client: HappierClient,
    wins: Int,
    settings: GameSettings,
) {
    // Navigation bar padding plus 24dp at the bottom keeps the footer text clear of the system
    // bar.
    Column(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TsSaveError(saveFailed)
        // The BoardDress provided here reaches only the preview scene, so the picker thumbnails
        // below set up their own dress.
        CompositionLocalProvider(LocalBoardDress provides BoardDress(look, draughtsPick, draughtsPick)) {
            TableLookDressedScene(tableStyle, lit, felt, look, draughtsPick, selectedDeck, tableTab)
        }
        // Tab values are 0 for boards and 1 for cards, which the branch below tests. The onSelect
        // lambda is remembered with no keys, so it keeps writing to the tableTab it captured on
        // first composition.
        SegmentedControl(
            listOf(0 to "Доски", 1 to "Карты"),
            selected = tableTab.value,
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
            onSelect = remember { { v: Int -> tableTab.value = v } },
        )

        LookHeading("Стол")
        LookRow { _ ->
            TableStyle.entries.forEach { s ->
                PictureTile(
                    title = s.title,
                    on = s == tableStyle,
                    modifier = Modifier.weight(1f),
                    sub = s.sub,
                    height = 86.dp,
                    onClick = remember(scope, client, s) {
                        {
                            // The click sends only a transform of the settings, replacing
                            // tableStyle with this style's key. Each lambda is remembered per
                            // style, scope and client.
                            saveSettings(scope, client, saveFailed) { it.copy(tableStyle = s.key) }
                        }
                    },
                ) { LookRoom(s, lit, felt, Modifier.fillMaxSize(), 0.dp, 8.dp, TableSettingsPagesSingletons.defaultDressDraughtsStart) }
            }
        }

        // Any value other than 0 falls through to the card pickers in the else branch.
        if (tableTab.value == 0) {
            LookHeading("Доска")
            LookRow(6.dp) { _ ->
                BoardLook.entries.forEach { l ->
                    PictureTile(
                        title = l.title,
                        on = l == look,
                        modifier = Modifier.weight(1f),
                        height = 64.dp,
                        width = 64.dp,
                        onClick = remember(scope, client, l) {
                            {
                                // This works like the table row, but it writes the board key. Each
                                // thumbnail gets its own BoardDress(l), so it shows that look
                                // rather than the saved one.
                                saveSettings(scope, client, saveFailed) { it.copy(board = l.key) }
                            }
                        },
                    ) { CompositionLocalProvider(LocalBoardDress provides BoardDress(l), TableSettingsPagesSingletons.emptyDraughtsBoard) }
                }
            }

            // Each triple is a cosmetic kind, its heading and the key currently saved for it. The
            // same row code then serves both draughts and chess.
            listOf(
                Triple(CosmeticKind.Draughts, "Шашки", draughtsPick),
                Triple(CosmeticKind.Chess, "Фигуры", chessPick),
            ).forEach { (kind, label, current) ->
                LookHeading(label)
                LookRow { _ ->
                    CosmeticCatalog.all.filter { it.kind == kind }.forEach { c ->
                        val key = c.id.substringAfter(':')
                        // The key is the part of the id after the first ':', or the whole id when
                        // it has none. It is compared with the current pick. A set is locked only
                        // when it is exclusive and its id is missing from ownedIds.
                        val locked = c.exclusive && c.id !in ownedIds
                        // Non-exclusive sets get no hint. Owned exclusive sets get the plain
                        // condition text. Locked draughts sets show progress capped at 9, so with
                        // 12 wins the hint still reads 9 of 10. Locked chess sets show the fixed
                        // text.
                        val unlockHint = when {
                            !c.exclusive -> null
                            !locked -> "особый · " + if (kind == CosmeticKind.Draughts) "за 10 побед" else "мат за 20 ходов"
                            kind == CosmeticKind.Draughts -> "особый · ${wins.coerceAtMost(9)} из 10 побед"
                            else -> "особый · мат за 20 ходов"
                        }
                        // The "on" state also needs the set to be unlocked, so a locked set is
                        // never drawn as selected, even when its key equals the current pick.
                        PictureTile(
                            title = c.short,
                            on = key == current && !locked,
                            modifier = Modifier.weight(1f),
                            sub = unlockHint,
                            height = 78.dp,
                            background = if (key == "gold") null else fieldColor(),
                            backgroundBrush = if (key == "gold") {
                                // Only the "gold" key swaps the flat fieldColor background for
                                // this radial gradient. The two branches are set so that exactly
                                // one of background and backgroundBrush is non-null.
                                Brush.radialGradient(listOf(Color(0xFF8C8498), Color(0xFF4C465A)))
                            } else {
                                null
                            },
                            locked = locked,
                            onClick = remember(scope, client, c) {
                                {
                                    // The whole cosmetic goes to chooseLook, not just a key, so
                                    // that chooseLook decides how to store it.
                                    chooseLook(scope, client, saveFailed, c)
                                }
                            },
                        ) {
                            // The boolean tells SetPair whether to draw draughts (true) or chess.
                            SetPair(key, kind == CosmeticKind.Draughts)
                        }
                    }
                }
            }
        } else {
            LookHeading("Сукно")
            // Only cloths that choosable returns for these owned ids are listed. The row scrolls
            // once there are more than four. The selected tile is the saved cloth id, or the green
            // cloth when no look is saved.
            val clothChoosable = CosmeticCatalog.choosable(CosmeticKind.Cloth, ownedIds)
            LookRow(scroll = clothChoosable.size > 4) { sized ->
                clothChoosable.forEach { c ->
                    PictureTile(
                        title = c.short,
                        on = c.id == (settings.look?.cloth ?: CosmeticCatalog.GREEN_CLOTH.id),
                        modifier = sized(),
                        height = 56.dp,
                        onClick = remember(scope, client, c) {
                            {
                                chooseLook(scope, client, saveFailed, c)
                            }
                        },
                    ) {
                        // The cosmetic is copied into a local so the remembered draw lambda is
                        // keyed on it.
                        val cloth = c
                        Canvas(
                            Modifier.fillMaxSize(),
                            onDraw = remember(cloth) {
                                {
                                    // Any cloth id that Felt.of does not map falls back to the
                                    // green felt.
                                    val f = Felt.of(cloth.id) ?: Felt.Green
                                    // The light fills the whole canvas, using the draw scope's
                                    // size as the rectangle.
                                    feltLight(f, Rect(Offset.Zero, size), cx = 0.5f, cy = 0.8f, rx = 0.8f)
                                }
                            },
                        )
                    }
                }
            }

            // Decks, like cloths, are limited to the choosable ones for the owned ids.
            LookHeading("Колода")
            LookRow { _ ->
                val decks = CosmeticCatalog.choosable(CosmeticKind.Deck, ownedIds)
                decks.forEach { d ->
                    val art = d.short
                    PictureTile(
                        title = art,
                        on = d.id == selectedDeck.id,
                        modifier = Modifier.weight(1f),
                        height = 86.dp,
                        background = fieldColor(),
                        onClick = remember(scope, client, d) {
                            {
                                chooseLook(scope, client, saveFailed, d)
                            }
                        },
                    ) {
                        // Each deck tile previews the same "AS" card face in that deck's art,
                        // tilted 6 degrees counter-clockwise.
                        TableCard(
                            CardFace.Play("AS", DeckArt.of(d.id)),
                            44.dp,
                            Modifier.graphicsLayer { rotationZ = -6f },
                        )
                    }
                }
                // Pads rows with fewer than four decks so each tile keeps a quarter of the width.
                repeat((4 - decks.size).coerceAtLeast(0)) {
                    // With three decks, one spacer is added. With four or more, the count goes
                    // negative and is clamped to zero, so no spacer is added.
                    Spacer(Modifier.weight(1f))
                }
            }
        }

        // This footer sits outside the tab branch, so it shows under both tabs.
        AppText(
            "Свой набор видят соперники — как вашу колоду. Стол и доску видите только вы. Особые наборы открываются за достижения.",
            modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp),
            style = quietStyle().copy(fontSize = 13.sp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Shows the notice only while saveFailed is true. Its action sets the flag back to false, which
 * hides the notice until the flag is set again. The action lambda is remembered with no keys, so
 * it keeps the flag it captured on first composition.
 */
@Composable
private fun TsSaveError(saveFailed: MutableState<Boolean>) {
    if (saveFailed.value) {
        Notice(
            "Не сохранилось — проверьте связь и попробуйте ещё раз",
            action = "Понятно",
            onAction = remember { { saveFailed.value = false } },
        )
    }
}
