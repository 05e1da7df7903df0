/*
 * Turns the symbol names that achievements carry into Material outlined icons and gives the badge
 * its hexagon outline. Callers pass a name to `of`, which looks it up in one lazily built table
 * and returns null when the name is absent, and `names` exposes that table's keys so callers can
 * check which names resolve. `HexShape` is independent of the table: it adds the path from
 * `hexagon`, passing 50f and a scale equal to the smaller side divided by 100, so bounds of 48 by
 * 60 give a scale of 0.48 and the shape follows the shorter edge.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.TrendingUp
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.MilitaryTech
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.QuestionMark
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material.icons.outlined.SportsKabaddi
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The badge icons by the symbol names the catalog gives (`Achievement.icon`). Names that have
 * no symbol of their own in the icon set get the nearest one (chess pieces, swords, cards).
 */
object AchievementIcons {
    /**
     * The table is built on the first call to `of` or `names`, not when the object loads, and
     * Kotlin's default `lazy` builds it only once even when several threads ask at the same time.
     */
    private val byName: Map<String, ImageVector> by lazy {
        // Lookup is exact and case-sensitive, so "Trophy" gets null. Keys must stay unique because
        // `mapOf` keeps only the last value for a repeated key. Values may repeat: "chess_king"
        // and "trophy" both show the EmojiEvents icon.
        mapOf(
            "auto_awesome" to Icons.Outlined.AutoAwesome,
            "bolt" to Icons.Outlined.Bolt,
            "calendar_month" to Icons.Outlined.CalendarMonth,
            "chess_king" to Icons.Outlined.EmojiEvents,
            "chess_pawn" to Icons.Outlined.Extension,
            "flag" to Icons.Outlined.Flag,
            "graphic_eq" to Icons.Outlined.GraphicEq,
            "groups" to Icons.Outlined.Groups,
            "local_fire_department" to Icons.Outlined.LocalFireDepartment,
            "military_tech" to Icons.Outlined.MilitaryTech,
            "movie" to Icons.Outlined.Movie,
            "neurology" to Icons.Outlined.Psychology,
            "nutrition" to Icons.Outlined.Restaurant,
            "playing_cards" to Icons.Outlined.Casino,
            "question_mark" to Icons.Outlined.QuestionMark,
            "replay" to Icons.Outlined.Replay,
            "rocket_launch" to Icons.Outlined.RocketLaunch,
            "style" to Icons.Outlined.Style,
            "swap_horiz" to Icons.Outlined.SwapHoriz,
            "swords" to Icons.Outlined.SportsKabaddi,
            "task_alt" to Icons.Outlined.TaskAlt,
            "trending_up" to Icons.AutoMirrored.Outlined.TrendingUp,
            "trophy" to Icons.Outlined.EmojiEvents,
            "visibility" to Icons.Outlined.Visibility,
            "workspace_premium" to Icons.Outlined.WorkspacePremium,
        )
    }

    /** The icon for [name], or null for a name the set lacks (and for the hand-drawn "@" ones). */
    fun of(name: String): ImageVector? = byName[name]

    /** Every name with an icon. */
    fun names(): Set<String> = byName.keys
}

/** The badge's hexagon as a shape (for its shadow and clip), filling the bounds. */
val HexShape = GenericShape { size, _ ->
    addPath(hexagon(50f, minOf(size.width, size.height) / 100f))
}
