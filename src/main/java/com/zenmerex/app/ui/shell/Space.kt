/*
 * Defines the top-level spaces, each with a display label and an outlined and filled version of
 * one Material icon. The tab property maps any space that some entry in MiniApps claims to the
 * Apps tab. hasChats marks Work, People and Assistants, and hasMenu builds on both hasChats and
 * tab. The companion holds the four bar spaces and a name lookup that falls back to Work.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.StickyNote2 as FilledStickyNote2
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.filled.Apps as FilledApps
import androidx.compose.material.icons.filled.AutoAwesome as FilledAutoAwesome
import androidx.compose.material.icons.filled.EventNote as FilledEventNote
import androidx.compose.material.icons.filled.Hub as FilledHub
import androidx.compose.material.icons.filled.Movie as FilledMovie
import androidx.compose.material.icons.filled.People as FilledPeople
import androidx.compose.material.icons.filled.Psychology as FilledPsychology
import androidx.compose.material.icons.filled.SportsEsports as FilledSportsEsports
import androidx.compose.material.icons.filled.Work as FilledWork
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Work
import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.ui.apps.MiniApps

/**
 * Верхний уровень навигации — Пространства. Нижняя панель показывает только
 * [bar] (what you see in the bar), остальные открываются иначе.
 */
enum class Space(val label: String, val icon: ImageVector, val filledIcon: ImageVector) {
    /**
     * Entry order sets entries order, so of scans People first and Memory last.
     */
    People("Люди", Icons.Outlined.People, Icons.Filled.FilledPeople),
    Assistants("Ассистенты", Icons.Outlined.AutoAwesome, Icons.Filled.FilledAutoAwesome),
    Apps("Приложения", Icons.Outlined.Apps, Icons.Filled.FilledApps),
    Work("Работа", Icons.Outlined.Work, Icons.Filled.FilledWork),
    Plans("Планы", Icons.Outlined.EventNote, Icons.Filled.FilledEventNote),
    /**
     * Notes takes AutoMirrored icons, which Compose flips in right-to-left layouts, unlike the
     * other entries.
     */
    Notes("Заметки", Icons.AutoMirrored.Outlined.StickyNote2, Icons.AutoMirrored.Filled.FilledStickyNote2),
    Connectors("Коннекторы", Icons.Outlined.Hub, Icons.Filled.FilledHub),
    Movies("Фильмы", Icons.Outlined.Movie, Icons.Filled.FilledMovie),
    Games("Игры", Icons.Outlined.SportsEsports, Icons.Filled.FilledSportsEsports),
    Memory("Память", Icons.Outlined.Psychology, Icons.Filled.FilledPsychology),
    /**
     * The lone semicolon ends the entry list so that members can follow.
     */
    ;

    /**
     * Вкладка нижней панели: [Apps], если пространство принадлежит
     * мини-приложению из [com.zenmerex.app.ui.apps.MiniApps], иначе само
     * пространство.
     */
    val tab: Space
        get() = if (MiniApps.any { it.space == this }) Apps else this

    /** Есть ли у пространства свой чат. */
    val hasChats: Boolean
        get() = this == Work || this == People || this == Assistants

    /**
     * Apps always gets a menu: even if no mini-app claims it, tab returns Apps itself, so the tab
     * == Apps check holds.
     */
    val hasMenu: Boolean
        get() = hasChats || tab == Apps // меню есть у пространств с чатами и у мини-приложений

    /**
     * of matches the exact, case-sensitive enum name, so "people", null or an unknown string all
     * return Work.
     */
    companion object {
        /** Пространства нижней панели. */
        val bar: List<Space> = listOf(People, Assistants, Work, Apps)

        /** Lookup by name, returns [Work] on miss. */
        fun of(name: String?): Space =
            entries.firstOrNull { it.name == name } ?: Work
    }
}
