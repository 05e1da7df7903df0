package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.games.BoardDress
import com.zenmerex.app.ui.games.BoardPictures
import com.zenmerex.app.ui.games.FramedBoard
import com.zenmerex.app.ui.games.LocalBoardDress

/**
 * Shared content slots for the surrender and cancel-table dialogs of the table page.
 */
internal object TablePageSingletons {
    internal val surrenderText: @Composable RowScope.() -> Unit = {
        AppText("Сдаться")
    }

    internal val playOnText: @Composable RowScope.() -> Unit = {
        AppText("Играть дальше")
    }

    internal val surrenderTitle: @Composable () -> Unit = {
        AppText("Сдаться?")
    }

    /**
     * Body of the surrender dialog; it names the «Вернуться за стол» control, so its wording has
     * to match that control's label.
     */
    internal val surrenderBody: @Composable () -> Unit = {
        AppText("Вы выйдете из партии, за вас доиграет бот — у остальных она продолжится. Передумаете — «Вернуться за стол» внизу экрана.")
    }

    internal val cancelTableText: @Composable RowScope.() -> Unit = {
        AppText("Отменить стол")
    }

    internal val keepTableText: @Composable RowScope.() -> Unit = {
        AppText("Не отменять")
    }

    internal val cancelTableTitle: @Composable () -> Unit = {
        AppText("Отменить стол?")
    }

    /**
     * These three slots repeat the texts of the first three; editing one copy leaves the other
     * unchanged.
     */
    internal val surrenderTextCopy: @Composable RowScope.() -> Unit = {
        AppText("Сдаться")
    }

    internal val playOnTextCopy: @Composable RowScope.() -> Unit = {
        AppText("Играть дальше")
    }

    internal val surrenderTitleCopy: @Composable () -> Unit = {
        AppText("Сдаться?")
    }
}

/**
 * Board previews shown on the table settings pages.
 */
internal object TableSettingsPagesSingletons {
    /**
     * Passed as the content of the CompositionLocalProvider below, so in that slot this preview
     * reads a fresh default BoardDress instead of any dress set further up the tree.
     */
    internal val draughtsStartPreview: @Composable () -> Unit = {
        FramedBoard(BoardPictures.draughtsStart, draughts = true, modifier = Modifier.size(46.dp), frame = 3.dp)
    }

    // Draughts start position drawn with the default board dress.
    internal val defaultDressDraughtsStart: @Composable BoxScope.() -> Unit = {
        CompositionLocalProvider(LocalBoardDress provides BoardDress(), draughtsStartPreview)
    }

    // Empty 8x8 board.
    internal val emptyDraughtsBoard: @Composable () -> Unit = {
        FramedBoard(CharArray(64) { '.' }, draughts = true, modifier = Modifier.size(64.dp), frame = 4.dp)
    }
}
