/*
 * Draws the header row of a collapsible list group. Tapping and the arrow exist only when onToggle
 * is given, and the collapsed flag changes just the arrow direction and the spoken description;
 * the group's rows are not touched here.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.tapClickable

/** Заголовок сворачиваемой группы списка: значок, название, число строк и стрелка. */
@Composable
fun SectionHeader(
    title: String,
    icon: ImageVector? = null,
    count: Int? = null,
    collapsed: Boolean = false,
    onToggle: (() -> Unit)? = null,
) {
    // One tint, the theme's onSurfaceVariant, colours the icon, title, count and arrow alike.
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    // The row carries the spoken description. A collapsed header titled «Чаты» is read as «Чаты,
    // свёрнуто», and an expanded one as just «Чаты».
    Row(
        Modifier.fillMaxWidth()
            .then(if (onToggle != null) Modifier.tapClickable(onClick = onToggle) else Modifier)
            .semantics { contentDescription = title + (if (collapsed) ", свёрнуто" else "") }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and arrow have null descriptions because the row's semantics already speaks the
        // title.
        if (icon != null) Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
        // weight(1f) gives the title all spare width, which pushes the count and arrow to the
        // right end.
        AppText(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, color = tint)
        if (count != null) AppText("$count", style = MaterialTheme.typography.labelMedium, color = tint)
        // The arrow points down (ExpandMore) while collapsed and up (ExpandLess) while open.
        if (onToggle != null) Icon(
            if (collapsed) Icons.Outlined.ExpandMore else Icons.Outlined.ExpandLess,
            contentDescription = null, tint = tint, modifier = Modifier.size(18.dp),
        )
    }
}
