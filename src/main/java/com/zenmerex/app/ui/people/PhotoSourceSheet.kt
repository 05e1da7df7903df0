/*
 * Shows an AdaptiveSheet for choosing the source of a profile picture: a row of gallery, camera
 * and emoji tiles, plus a remove row. The sheet keeps no state of its own, and the caller passes
 * in the flags and callbacks. hasCamera decides whether the camera tile appears, and hasPhoto
 * decides whether the remove row appears. Each click handler is a remembered lambda that runs
 * onDismiss and then the chosen action.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText

/**
 * Лист выбора источника фото профиля; каждое действие сначала закрывает лист.
 */
@Composable
fun PhotoSourceSheet(
    hasPhoto: Boolean,
    hasCamera: Boolean,
    onDismiss: () -> Unit,
    onGallery: () -> Unit,
    onCamera: () -> Unit,
    onEmoji: () -> Unit,
    onRemove: () -> Unit,
    title: String = "Фото профиля",
) = AdaptiveSheet(
    onDismiss = onDismiss,
) {
    Column(
        Modifier
            .padding(horizontal = 16.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        AppText(
            title,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(horizontal = 8.dp),
        )
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Keying remember on both callbacks gives SourceTile the same lambda on each
            // recomposition. If the caller passes a new instance of either callback, the lambda is
            // rebuilt.
            val onGalleryClicked = remember(onDismiss, onGallery) {
                { onDismiss(); onGallery() }
            }
            SourceTile(
                "Галерея",
                Icons.Outlined.PhotoLibrary,
                RowColors.Blue,
                Modifier.weight(1f),
                onGalleryClicked,
            )
            // Every tile takes weight(1f), so the tiles that are shown share the row width
            // equally. Without a camera, gallery and emoji each take half instead of a third.
            if (hasCamera) {
                // This remember sits inside the if, so its value is dropped when hasCamera turns
                // false. It is created again when the tile returns.
                val onCameraClicked = remember(onDismiss, onCamera) {
                    { onDismiss(); onCamera() }
                }
                SourceTile(
                    "Камера",
                    Icons.Outlined.PhotoCamera,
                    RowColors.Green,
                    Modifier.weight(1f),
                    onCameraClicked,
                )
            }
            val onEmojiClicked = remember(onDismiss, onEmoji) {
                { onDismiss(); onEmoji() }
            }
            SourceTile(
                "Эмодзи",
                Icons.Outlined.EmojiEmotions,
                RowColors.Orange,
                Modifier.weight(1f),
                onEmojiClicked,
            )
        }
        // The remove row exists only when there is a photo to delete. Its title uses the theme's
        // error color to mark the action as destructive.
        if (hasPhoto) {
            PeopleCard {
                val onRemoveClicked = remember(onDismiss, onRemove) {
                    { onDismiss(); onRemove() }
                }
                PeopleItemRow(
                    title = "Удалить фото",
                    leadingIcon = Icons.Outlined.DeleteOutline,
                    leadingAccentColor = RowColors.Red,
                    titleColor = MaterialTheme.colorScheme.error,
                    onClick = onRemoveClicked,
                )
            }
        }
    }
}
