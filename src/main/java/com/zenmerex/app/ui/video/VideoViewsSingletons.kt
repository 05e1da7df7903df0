package com.zenmerex.app.ui.video

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.PictureInPictureAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.media.SeekLine

/**
 * Shared composable lambdas used by the video views: the seek line overlays and the
 * mini-window, open and close icons.
 */
@OptIn(ComposeCompilerApi::class)
@Suppress("UNCHECKED_CAST")
object VideoViewsSingletons {

/**
 * The cast exposes the Composer and changed-flags Int that a composable lambda takes after its own
 * parameters. Callers pass the shown progress and drag state first.
 */
internal val seekOverlay = composableLambdaInstance(
    key = 1496054274,
    tracked = false,
    block = @Composable { shown: Float, dragging: Boolean ->
        Box(
            modifier = Modifier.fillMaxWidth().height(44.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The fixed 44.dp box sets the overlay's height whatever the line draws, and centres
            // SeekLine vertically in it.
            SeekLine(
                progress = shown,
                accent = Color.White,
                dragging = dragging,
            )
        }
    },
) as Function4<Float, Boolean, Composer, Int, Unit>

/**
 * This block matches the one above but has its own key, so either overlay can change without
 * affecting the other.
 */
internal val seekOverlayCopy = composableLambdaInstance(
    key = -650127440,
    tracked = false,
    block = @Composable { shown: Float, dragging: Boolean ->
        Box(
            modifier = Modifier.fillMaxWidth().height(44.dp),
            contentAlignment = Alignment.Center,
        ) {
            SeekLine(
                progress = shown,
                accent = Color.White,
                dragging = dragging,
            )
        }
    },
) as Function4<Float, Boolean, Composer, Int, Unit>

internal val miniWindowIcon = composableLambdaInstance(
    key = 868859377,
    tracked = false,
    block = @Composable {
        // There is no size modifier here, so Icon's default size applies, unlike the 18.dp and
        // 20.dp icons below.
        Icon(
            imageVector = Icons.Rounded.PictureInPictureAlt,
            contentDescription = "\u041c\u0438\u043d\u0438-\u043e\u043a\u043d\u043e",
            tint = Color.White,
        )
    },
) as Function2<Composer, Int, Unit>

internal val openVideoIcon = composableLambdaInstance(
    key = 1293821870,
    tracked = false,
    block = @Composable {
        // Accessibility services read contentDescription aloud, so it should keep describing this
        // icon's action.
        Icon(
            imageVector = Icons.Rounded.OpenInFull,
            contentDescription = "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0432\u0438\u0434\u0435\u043e",
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
    },
) as Function2<Composer, Int, Unit>

internal val closeVideoIcon = composableLambdaInstance(
    key = 344671717,
    tracked = false,
    block = @Composable {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0432\u0438\u0434\u0435\u043e",
            modifier = Modifier.size(20.dp),
            tint = Color.White,
        )
    },
) as Function2<Composer, Int, Unit>
}
