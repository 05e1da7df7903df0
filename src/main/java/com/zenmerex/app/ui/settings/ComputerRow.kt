/*
 * Builds the settings list entries that describe a user's computers. rememberChannel loads the
 * release manifest once per key, but only for clients that are not in preview. machineIcon picks
 * an icon from the machine's platform. ComputerRow turns a MachineInfo into an ItemRow showing
 * online state and CLI version, and adds an "обновить" badge when an active Windows machine's CLI
 * version fails the NodeModules.nodeNewer check against the expected version.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.LaptopMac
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.core.update.UpdateChannel
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.ItemRow

/** Client-preview guard + latest release manifest (null while loading/unset/offline). */
@Composable
internal fun rememberChannel(client: HappierClient, key: Any = Unit): UpdateChannel.Manifest? {
    // The state survives recomposition and starts as null, so callers see null until a fetch
    // succeeds.
    val manifest = remember { mutableStateOf<UpdateChannel.Manifest?>(null) }
    // The effect restarts whenever key changes, and the old manifest stays visible until a newer
    // fetch succeeds.
    LaunchedEffect(key) {
        // Preview clients never fetch, so for them the result stays null for good.
        if (client.isPreview()) return@LaunchedEffect
        // A failed fetch is dropped silently and leaves the previous value in place.
        runCatching { UpdateChannel.fetch() }
            .onSuccess { manifest.value = it }
    }
    return manifest.value
}

// ─── Shared computer presentation ───────

fun machineIcon(m: MachineInfo): ImageVector = when {
    // The isWindows flag is checked first, so it wins over any platform string. Platform prefixes
    // match without regard to case, so "Darwin" counts as darwin. A null platform falls through to
    // the generic icon.
    m.isWindows -> Icons.Outlined.DesktopWindows
    m.platform?.startsWith("darwin", ignoreCase = true) == true -> Icons.Outlined.LaptopMac
    m.platform?.startsWith("linux", ignoreCase = true) == true -> Icons.Outlined.Dns
    else -> Icons.Outlined.Computer
}

@Composable
internal fun ComputerRow(
    info: MachineInfo,
    current: Boolean,
    expectedCli: String?,
    onClick: () -> Unit,
) {
    // All four conditions must hold. If expectedCli is null, as when no manifest is loaded, no
    // badge is shown.
    val needsUpdate = info.active && info.isWindows && expectedCli != null &&
        NodeModules.nodeNewer(info.cliVersion, expectedCli)
    // An active machine's subtitle drops null parts. For example, with a null version and a null
    // platform it reads just "в сети". Inactive rows use summary and grey, muted styling.
    ItemRow(
        title = "${info.host}",
        sub = if (info.active)
            listOfNotNull(
                "в сети",
                info.cliVersion,
                info.platform?.let { systemName(it) },
            ).joinToString(" · ")
        else summary(info),
        leadingIcon = machineIcon(info),
        tone = if (info.active) Hue.Blue else Hue.Grey,
        status = onlineColor(info.active),
        muted = !info.active,
        trailing = {
            if (needsUpdate) {
                // Padding is applied before clip and background, so the start gap sits outside the
                // pill. The inner padding sizes the pill around the text.
                AppText(
                    "обновить", Modifier.padding(start = 8.dp).clip(RoundedCornerShape(50))
                        .background(MaterialTheme.colorScheme.secondaryContainer)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight, null,
                Modifier.padding(start = 2.dp).size(20.dp),
                MaterialTheme.colorScheme.outline,
            )
        },
        onClick = onClick,
    )
}
