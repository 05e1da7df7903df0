/*
 * Builds the body of the attachment bottom sheet as a ColumnScope extension, with a group of
 * attachment sources, an optional games entry and an optional video quality picker. Each action
 * row calls onDismiss before its action, so the sheet closes first. A null callback or null
 * videoQuality hides its row. The caller owns all state: this code only reads the values passed in
 * and reports choices back through the callbacks.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.video.VideoQuality

// Содержимое листа вложений: источники, игры и качество видео.
@Composable
internal fun ColumnScope.attachSheetContent(
    videoQuality: VideoQuality?,
    onPlayGames: (() -> Unit)?,
    onDismiss: () -> Unit,
    onPickPhotos: () -> Unit,
    onCamera: (() -> Unit)?,
    filesSubtitle: String?,
    onPickFiles: () -> Unit,
    onPasteImage: (() -> Unit)?,
    onSetVideoQuality: (VideoQuality) -> Unit,
) {
    // The bottom padding and the navigation bar inset add together, so the last group clears the
    // system bar with 24dp to spare.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The compression caption appears only when videoQuality is non-null, the same condition
        // that shows the quality picker further down.
        Group(
            caption = if (videoQuality != null) {
                "Фото и видео сжимаются, чтобы быстрее дойти. Без сжатия — через «Файлы»."
            } else {
                null
            },
        ) {
            // Keying remember on both callbacks keeps one combined click lambda across
            // recompositions and rebuilds it only when either callback changes.
            ItemRow(
                icon = Icons.Outlined.Image,
                title = "Фото и видео",
                subtitle = "Системный выбор — доступ только к выбранному",
                onClick = remember(onDismiss, onPickPhotos) { { onDismiss(); onPickPhotos() } },
            )
            // The divider sits inside the branch, so hiding the camera row leaves no stray divider
            // between the photos and files rows.
            if (onCamera != null) {
                RowDivider(inset = true)
                ItemRow(
                    icon = Icons.Outlined.CameraAlt,
                    title = "Камера",
                    onClick = remember(onDismiss, onCamera) { { onDismiss(); onCamera() } },
                )
            }
            // This divider is unconditional because the photos row always comes before the files
            // row.
            RowDivider(inset = true)
            ItemRow(
                icon = Icons.AutoMirrored.Outlined.InsertDriveFile,
                title = "Файлы",
                subtitle = filesSubtitle,
                onClick = remember(onDismiss, onPickFiles) { { onDismiss(); onPickFiles() } },
            )
            if (onPasteImage != null) {
                RowDivider(inset = true)
                ItemRow(
                    icon = Icons.Outlined.ContentPaste,
                    title = "Вставить изображение из буфера",
                    onClick = remember(onDismiss, onPasteImage) { { onDismiss(); onPasteImage() } },
                )
            }
        }

        // The games group is left out entirely when there is no callback, so no empty group is
        // drawn.
        if (onPlayGames != null) {
            Group {
                NavRow(
                    icon = Icons.Outlined.SportsEsports,
                    title = "Сыграть",
                    subtitle = "Дурак, Двадцатка, Шахматы, Шашки",
                    hue = Hue.Violet,
                    onClick = remember(onDismiss, onPlayGames) { { onDismiss(); onPlayGames() } },
                )
            }
        }

        // A non-null videoQuality both shows the picker and serves as its current selection.
        if (videoQuality != null) {
            Group {
                PickerRow(
                    title = "Качество видео",
                    options = VideoQuality.entries.map {
                        // Options follow the declaration order of VideoQuality.entries. P720 is
                        // labelled as lighter and every other entry as sharper. Choosing an option
                        // goes straight to onSetVideoQuality and, unlike the other rows, does not
                        // dismiss the sheet.
                        Option(it, it.label, if (it == VideoQuality.P720) "Быстрее и легче" else "Чётче, но тяжелее")
                    },
                    selection = videoQuality,
                    onSelect = onSetVideoQuality,
                )
            }
        }
    }
}
