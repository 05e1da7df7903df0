package com.zenmerex.app.ui.assistants

import androidx.compose.ui.graphics.vector.ImageVector
import com.zenmerex.app.ui.common.Hue

/** A folder a team can open, with its icon and colour. */
data class RightsPlace(
    val id: String?,
    val title: String,
    val icon: ImageVector,
    val hue: Hue,
    // Windows wording for the folder, if any.
    val windows: PlaceWindowsWords? = null,
    // Folder name; defaults to [title].
    val name: String = title,
)
