package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.GameKind
import com.zenmerex.app.core.games.tables.TableRules

/**
 * Каталог «Играть»: для каждой игры — название, подпись, режим и ачивки.
 *
 * [title] — название из списка выбора. [board]/[table] — к какому режиму
 * она раскрывается: шахматы и шашки — к доске, двадцать одно и дурак — к
 * столу. [ready] — доступна ли игра. [achievements] — какие ачивки растут,
 * когда в неё играешь.
 *
 * [top]/[mid]/[bottom] — градиент карточки сверху вниз.
 */
enum class PlayGame(
    val title: String,
    val sub: String,
    val board: GameKind?,
    val table: TableRules.Kind?,
    val ready: Boolean,
    val achievements: List<String>,
    val top: Long,
    val mid: Long,
    val bottom: Long,
) {

    /**
     * Board games set board and leave table null; the table games below do the reverse.
     */
    Chess(
        "Шахматы", "вдвоём · с другом или ассистентом", GameKind.Chess,
        null, true, listOf("first-game", "chess-win", "beat-strong", "streak-5"),
        0xFF7A60D0, 0xFF3A2A78, 0xFF1E1640,
    ),
    Draughts(
        "Шашки", "русские · вдвоём", GameKind.Draughts,
        null, true, listOf("first-game", "checkers-win", "rout", "white-flag"),
        0xFFF6A84E, 0xFFC05A1C, 0xFF6E2E0A,
    ),
    /**
     * Title comes from TableRules.Kind, so both places show the same name.
     */
    TwentyOne(
        TableRules.Kind.TwentyOne.title,
        "до 20 · 2–4 игрока", null, TableRules.Kind.TwentyOne,
        true,
        listOf("twentyone-win", "twentyone-dry", "twentyone-comeback"),
        0xFF2FC47E, 0xFF13804F, 0xFF0A4A2E,
    ),
    Durak(
        TableRules.Kind.Durak.title,
        "подкидной и переводной · 2–6 игроков",
        null,
        TableRules.Kind.Durak,
        true,
        listOf("durak-win", "durak-transfer", "durak-big", "durak-epaulets"),
        0xFFE2566C, 0xFFA8283F, 0xFF5A1020,
    );

    /** Режим её доски, если у неё он есть (шахматы → общий [TableRules.Kind]). */
    val boardTable: TableRules.Kind? get() = when (board) {
        // This when must stay exhaustive: a new GameKind fails to compile until it is mapped here.
        null -> null
        GameKind.Chess -> TableRules.Kind.Chess
        GameKind.Draughts -> TableRules.Kind.Draughts
    }

    /**
     * Lookups take the first match. The two kind overloads throw NoSuchElementException when
     * nothing matches; the String one returns null and compares constant names like "Chess", not
     * titles.
     */
    companion object {
        /** Игра по виду настольной доски. */
        fun of(kind: GameKind): PlayGame = entries.first { it.board == kind }

        /** Игра по виду стола, в котором она раскрывается. */
        fun of(kind: TableRules.Kind): PlayGame =
            entries.first { it.table == kind || it.boardTable == kind }

        /** Игра по имени. */
        fun of(key: String): PlayGame? = entries.firstOrNull { it.name == key }
    }
}
