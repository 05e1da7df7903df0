/*
 * Composable pieces for a settings header: an avatar and a premium badge that both draw from the
 * given client, and a header row with an icon tile, a large title and a status line. ObjectHeader
 * takes only plain values.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.PremiumBadge
import com.zenmerex.app.ui.common.largeTitleStyle
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.people.LocalMyFace
import com.zenmerex.app.ui.people.MyAvatar
import com.zenmerex.app.ui.people.rememberMyFace

@Composable
fun MeAvatar(client: HappierClient, size: Dp) {
    // rememberMyFace(client) is provided through LocalMyFace, so MyAvatar and whatever it composes
    // can get it from the composition rather than as a parameter.
    CompositionLocalProvider(LocalMyFace provides rememberMyFace(client)) {
        MyAvatar(size = size)
    }
}

/** Shows the premium badge only while premium is active. */
@Composable
fun MyBadge(client: HappierClient, modifier: Modifier = Modifier) {
    // collectAsState recomposes this each time the client's premium value changes.
    val premium by client.premium.collectAsState()
    // Nothing is drawn if the value is null, its premium flag is false, or it has no badge.
    premium?.takeIf { it.premium }?.badge?.let { PremiumBadge(it, modifier = modifier) }
}

@Composable
fun ObjectHeader(icon: ImageVector, hue: Hue, title: String, online: Boolean?, status: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, top = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconTile(icon, hue, size = 48.dp)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the width left after the 48 dp tile and the 14 dp
        // gap.
        Column(Modifier.weight(1f)) {
            // The large title style is kept, but its size is fixed at 26 sp with a 32 sp line
            // height.
            AppText(title, style = largeTitleStyle().copy(fontSize = 26.sp, lineHeight = 32.sp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null online hides both the dot and its 6 dp gap, so only the status text
                // shows; true and false both show the dot.
                if (online != null) {
                    OnlineDot(online)
                    Spacer(Modifier.width(6.dp))
                }
                AppText(status, style = quietStyle(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
