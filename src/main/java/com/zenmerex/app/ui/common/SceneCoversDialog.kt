/*
 * Counts a composable as a SceneCovers overlay while it stays in composition, and wraps the
 * platform dialog so it counts while shown, with content inside OnGlass, PlainButtons and a
 * screenPart box.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog as AndroidDialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun CoversScene() {
    // The Unit key runs the effect once per entry, so each call adds one and undoes it when
    // disposed.
    DisposableEffect(Unit) {
        SceneCovers.add()
        onDispose { SceneCovers.remove() }
    }
}

/** Dialog that counts as a scene cover while shown and draws its content on glass. */
@Composable
fun Dialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    CoversScene()
    AndroidDialog(onDismissRequest = onDismissRequest, properties = properties) {
        OnGlass {
            PlainButtons {
                Box(modifier = Modifier.screenPart(true), propagateMinConstraints = true) { content() }
            }
        }
    }
}
