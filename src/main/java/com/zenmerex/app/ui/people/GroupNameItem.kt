/*
 * Adds one lazy-list item with a tappable 64 dp circular photo slot beside a single-line name
 * field, both bound to the same NewGroupDraft and switched on or off together by enabled. The
 * caller owns the draft, the picked bitmap and the PhotoChoice: this code only reads the bitmap
 * and writes edited text back into draft.name. Tapping the slot calls photoChoice.open(), and the
 * keyboard Done action calls onDone.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconButton

// The group-name row of the group creation page and a small helper that passes
// a newly made group's session id on to a callback.

internal fun LazyListScope.groupNameItem(
    draft: NewGroupDraft,
    enabled: Boolean,
    photoChoice: PhotoChoice,
    bitmap: ImageBitmap?,
    onDone: () -> Unit,
) {
    item {
        // Group photo on the left, name field on the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The circle is 64 dp, the same size passed to the avatar, so a picked photo fills the
            // tinted slot exactly.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .background(Hue.Violet.color().copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // fillMaxSize makes the whole circle the tap target, and when enabled is false the
                // photo picker cannot be opened.
                IconButton(
                    onClick = { photoChoice.open() },
                    modifier = Modifier.fillMaxSize(),
                    enabled = enabled,
                ) {
                    // A null bitmap means no photo has been picked yet, so the add-photo icon is
                    // shown instead of an avatar.
                    if (bitmap != null) {
                        // This label matches the icon's description, so the slot keeps the same
                        // accessibility label in both states.
                        Box(modifier = Modifier.semantics { contentDescription = "Фото группы" }) {
                            PersonAvatar(draft.name, "new-group", 64.dp, bitmap)
                        }
                    } else {
                        Icon(
                            imageVector = Icons.Outlined.AddAPhoto,
                            contentDescription = "Фото группы",
                            tint = Hue.Violet.color(),
                        )
                    }
                }
            }
            // Newlines become spaces before the cut to 128 characters, so "Team\nA" is stored as
            // "Team A", and a 200-character paste keeps only its first 128 characters.
            AppTextField(
                value = draft.name,
                onValueChange = { draft.name = it.replace('\n', ' ').take(128) },
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                enabled = enabled,
                placeholder = { Text("Название группы") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { onDone() }),
            )
        }
    }
}

/**
 * Passes only the session id of the GroupMade result to onCreated.
 */
internal fun notifyGroupMade(onCreated: (String) -> Unit, made: HappierClient.GroupMade) {
    onCreated(made.sessionId)
}
