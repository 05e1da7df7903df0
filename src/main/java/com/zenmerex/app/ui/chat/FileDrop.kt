package com.zenmerex.app.ui.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.io.File

/**
 * Логика drop-а: режим вставки по точке сброса ([stateAt]), разбор на файлы и папки ([split])
 * и текст отказа для папок ([refusal]).
 */
object FileDrop {
    /**
     * Без медиа или без [point] — всегда файлом; иначе файлом, если точка выше
     * вертикального центра [bounds].
     */
    fun stateAt(hasMedia: Boolean, bounds: Rect, point: Offset?): State = State(
        hasMedia = hasMedia,
        asFile = !hasMedia || point == null || point.y < bounds.center.y,
    )

    /**
     * Paths that are neither file nor directory, such as missing ones, end up in neither list.
     */
    fun split(dropped: List<File>): Split = Split(
        files = dropped.filter { it.isFile },
        folders = dropped.filter { it.isDirectory },
    )

    /**
     * Files alone give null; only folders produce a message.
     */
    fun refusal(split: Split): String? = refusal(split.files.isNotEmpty(), split.folders)

    /**
     * Текст об отброшенных папках или `null`, если их нет. [attached] — прикреплён ли хоть
     * один файл; от этого зависит формулировка.
     */
    fun refusal(attached: Boolean, folders: List<File>): String? {
        if (folders.isEmpty()) return null
        // The folder name is shown only when nothing was attached; once files are attached, the
        // folder count no longer changes the text.
        if (!attached && folders.size == 1) {
            return "Папку «${folders.single().name}» не прикрепить — перетащите файлы из неё"
        }
        if (!attached) return "Папки не прикрепить — перетащите файлы из них"
        return "Прикреплены только файлы: папки не прикрепить"
    }

    data class Split(val files: List<File>, val folders: List<File>)

    data class State(val hasMedia: Boolean, val asFile: Boolean)
}
