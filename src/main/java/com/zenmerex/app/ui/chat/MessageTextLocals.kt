/*
 * Supplies composition locals that give message text access to selection, text-area and
 * attachment-menu handlers, and builds the action lists for attachments. Both saveAction overloads
 * end in the same builder, and the FileTarget overload turns its saved flag into a place or null.
 * withAttachment keeps every extra, drops actions whose label an extra already uses, and sorts
 * stably so non-danger actions come before danger ones. withQuote prefixes each line of the
 * trimmed fragment with "> ".
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.DownloadDone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier

import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.PhoneSaves

/**
 * Defaults to false, so text counts as not hosted unless a provider sets it.
 */
val LocalSelectionHosted = compositionLocalOf { false }

val LocalMessageTextAreas = compositionLocalOf<MessageTextAreas?> { null }

val LocalSelectText =
  compositionLocalOf<((MessageBody) -> Unit)?> { null }

val LocalAttachmentMenu =
  compositionLocalOf<AttachmentMenu?> { null }

/** Текст сообщения; выделение внутри него отключено. */
@Composable
fun MessageText(
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  DisableSelection(content)
}

/**
 * Кнопка сохранения: если файл уже сохранён ([savedTo] не null),
 * показывает это и место сохранения.
 */
fun saveAction(
  media: Boolean,
  savedTo: String? = null,
  onSave: () -> Unit,
): MessageAction =
  if (savedTo != null) {
    MessageAction("Уже сохранено", Icons.Outlined.DownloadDone, true, savedTo, onSave)
  } else {
    MessageAction(PhoneSaves.label(media), Icons.Outlined.Download, onSave)
  }

/**
 * An unsaved target passes null, which gives the plain save button.
 */
fun saveAction(
  target: FileTarget,
  saved: Boolean,
  onSave: () -> Unit,
): MessageAction =
  saveAction(target.toGallery, if (saved) target.phonePlace else null, onSave)

fun forwardFileAction(onForward: () -> Unit): MessageAction =
  MessageAction("Переслать", Icons.AutoMirrored.Outlined.Forward, onForward)

/**
 * Добавляет к [extras] действия с другими подписями; опасные действия
 * уходят в конец списка.
 */
fun withAttachment(
  extras: List<MessageAction>,
  actions: List<MessageAction>,
): List<MessageAction> =
  (extras + actions.filter { a -> extras.none { a.label == it.label } })
    .sortedWith(compareBy { it.danger })

/** Добавляет фрагмент к черновику как блок цитаты. */
fun withQuote(current: String, fragment: String): String {
  val quote = fragment.trim().lines().joinToString("\n") { "> $it" }
  val head = current.trimEnd()
  // A blank draft yields only the quote; for example, "hi  " with fragment "a\nb" gives "hi\n\n>
  // a\n> b\n\n".
  return (if (head.isEmpty()) "" else "$head\n\n") + "$quote\n\n"
}
