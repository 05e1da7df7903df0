package com.zenmerex.app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentCompositionLocalContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.people.SavedFiles
import com.zenmerex.app.ui.common.OnGlass

/**
 * Даёт содержимому чата ([content]) открытие файлов, листание альбома и сохранение.
 * Просмотрщик рисуется поверх [content] и только пока чат включён ([enabled]);
 * если задан [ViewerElsewhere], показ уходит туда.
 */
@Composable
fun ChatFileHost(
    chat: ChatRef?,
    prefs: AppPrefs,
    context: FileContext,
    enabled: Boolean = true,
    // Куда уходят короткие уведомления, например «уже сохраняю».
    onNotice: (String) -> Unit,
    // Подбирает альбом чата и позицию в нём для тапа по файлу без своего кадра.
    chatGallery: ((FileTarget) -> Pair<List<FileTarget>, Int>?)? = null,
    content: @Composable () -> Unit,
) {
    // Открытый просмотр; сбрасывается при смене чата или настроек.
    var viewer by remember(chat, prefs) { mutableStateOf<ViewerOpen?>(null) }
    val elsewhere = LocalViewerElsewhere.current
    // Очередь сохранений — своя на каждый чат и настройки.
    val saves = remember(chat, prefs) { ChatSaves(SavedFiles.of(prefs)) }
    EnabledChatSaves(saves, enabled, onNotice)
    // Выключенный чат забывает открытый просмотр.
    LaunchedEffect(enabled) { if (!enabled) viewer = null }
    // Цель со своим кадром ([FileTarget.from]) или фото/видео показывается как есть;
    // иначе — найденная в альбоме чата, а если её нет, сама цель.
    fun open(tapped: FileTarget) {
        // Выключенный чат ничего не открывает.
        if (!enabled) return
        // A target with no frame of its own that is neither an image nor a video is looked up in
        // the chat album.
        val target = if (tapped.from == null && tapped.kind != FileKind.Image && tapped.kind != FileKind.Video)
            // A null lookup or an out-of-range position, such as 5 in a three-item album, falls
            // back to the tapped target.
            chatGallery?.invoke(tapped)?.let { (all, at) -> all.getOrNull(at) } ?: tapped
        else tapped
        // Even an album hit opens as a one-item list at 0, so this path does not page through the
        // album.
        viewer = ViewerOpen(listOf(target), 0)
    }
    // Листание по списку с позиции [at]; выключенный чат ничего не открывает.
    fun openGallery(all: List<FileTarget>, at: Int) {
        if (enabled) viewer = ViewerOpen(all, at)
    }
    // Если этот файл уже сохраняется, сообщаем об этом через [onNotice].
    fun save(file: FileTarget) {
        // A false result from ask means this file is already being saved.
        if (enabled && !saves.ask(file, askWhere = false)) onNotice("Уже сохраняю «${file.name}»…")
    }
    CompositionLocalProvider(
        LocalFileContext provides context,
        LocalOpenFile provides ::open,
        LocalOpenGallery provides ::openGallery,
        LocalChatSaves provides saves,
        LocalSavedCopies provides saves,
        LocalChatGallery provides chatGallery,
        LocalSaveFile provides ::save,
    ) {
        // Content is drawn first, so the viewer emitted after it sits on top and sees the same
        // locals.
        content()
        // Просмотрщик — только у включённого чата, поверх содержимого; на каждый
        // новый просмотр — своя группа.
        if (enabled) viewer?.let { open ->
            key(open) {
                val away = elsewhere
                if (away != null) ViewerElsewhereShown(away, open) { viewer = null }
                else OnGlass { FileViewer(open.targets, open.start, onClose = { viewer = null }) }
            }
        }
    }
}

@Composable
fun EnabledChatSaves(saves: ChatSaves, enabled: Boolean, onNotice: (String) -> Unit) {
    // The early return removes the effect when the chat is disabled, and its disposal finishes
    // every pending request.
    if (!enabled) return
    // При уходе (выключение чата или смена очереди) завершаем все ожидающие запросы.
    DisposableEffect(saves) { onDispose { saves.asked.toList().forEach(saves::finished) } }
    ChatSavesHost(saves, onNotice)
}

/**
 * Показывает [open] через [away], пока этот вызов в композиции; закрытие там зовёт [onClosed].
 */
@Composable
private fun ViewerElsewhereShown(away: ViewerElsewhere, open: ViewerOpen, onClosed: () -> Unit) {
    // Контекст ЭТОЙ композиции — с ним же и разворачиваем показ.
    val context = currentCompositionLocalContext
    // Reading the callback through updated state keeps it current without restarting the effect,
    // which would hide and reshow the viewer.
    val goBack by rememberUpdatedState(onClosed)
    // Показ живёт, пока не сменятся [away] или [open]; закрытие зовёт актуальный [onClosed].
    DisposableEffect(away, open) {
        // show returns the hide action. Changing away or open disposes the old display before the
        // new one is shown.
        val hide = away.show(open, context) { goBack() }
        onDispose { hide() }
    }
}
