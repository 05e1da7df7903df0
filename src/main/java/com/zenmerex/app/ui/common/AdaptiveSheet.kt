package com.zenmerex.app.ui.common

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.zenmerex.app.platform.AdaptiveSheetDialog
import com.zenmerex.app.platform.sheetImePadding
import com.zenmerex.app.platform.tapAwayHidesKeyboard

/**
 * Shows [content] as a centered dialog on wide windows and as a bottom sheet on
 * compact ones. When [guarded], tapping outside the dialog or swiping the sheet
 * away doesn't hide it on its own.
 *
 * The bottom sheet hides the keyboard on taps in its area
 * ([tapAwayHidesKeyboard]) and rises above the keyboard ([sheetImePadding]).
 *
 * [dialogColor] replaces the dialog card's page color and drops its tonal
 * elevation; [dialogScrim] shows the dialog through [AdaptiveSheetDialog] with
 * that scrim.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdaptiveSheet(
  onDismiss: () -> Unit,
  busy: Boolean = false,
  guarded: Boolean = busy,
  dialogMaxWidth: Dp? = null,
  dragHandle: @Composable () -> Unit = {},
  dialogColor: Color? = null,
  dialogScrim: Color? = null,
  dialogTopPadding: Dp = 24.dp,
  content: @Composable ColumnScope.() -> Unit,
) {
  val pageColor = pageColor()
  CoversScene()
  if (windowClass().sheetsAsDialogs) {
    // Both dialog hosts below show this same content, so the card looks identical with or without
    // a custom scrim.
    val dialogContent: @Composable () -> Unit = {
      BoxWithConstraints {
        val shape = RoundedCornerShape(30.dp)
        Surface(
          color = dialogColor ?: pageColor,
          // Tonal elevation tints the surface, so a caller-supplied color is kept as given.
          tonalElevation = if (dialogColor != null) 0.dp else 6.dp,
          shadowElevation = 12.dp,
          shape = shape,
          // Width follows the caller's cap (or 560dp), at most 94% of the window;
          // height is capped at 86% of the window.
          modifier = Modifier
            .let {
              // A caller's cap still yields to the window. For example, a 600dp cap in a
              // 500dp-wide window gives min(600, 470) = 470dp.
              if (dialogMaxWidth != null) it.width(minOf(dialogMaxWidth, maxWidth * 0.94f))
              else it.widthIn(max = 560.dp).fillMaxWidth(0.94f)
            }
            .heightIn(max = maxHeight * 0.86f)
            .screenPart(overlay = true),
        ) {
          OnGlass {
            PlainButtons {
              // Only the dialog adds dialogTopPadding. The sheet path adds no top padding of its
              // own.
              Column(modifier = Modifier.padding(top = dialogTopPadding)) { content() }
            }
          }
        }
      }
    }
    if (dialogScrim != null) {
      AdaptiveSheetDialog(onDismiss, guarded, dialogScrim, dialogContent)
    } else {
      // usePlatformDefaultWidth is off so the width modifiers above set the card size rather than
      // the platform's default dialog width.
      Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
          dismissOnClickOutside = !guarded,
          usePlatformDefaultWidth = false,
        ),
        content = dialogContent,
      )
    }
  } else {
    // Read through a state so the remembered sheet state sees later changes of [guarded].
    val guardedState = rememberUpdatedState(guarded)
    // Partial expansion is skipped, so the sheet opens fully. While guarded, confirmValueChange
    // rejects only the move to Hidden, so swipes and outside taps can't close it but other state
    // changes still go through. The remembered lambda is created once and reads the current
    // guarded value through the state.
    ModalBottomSheet(
      onDismissRequest = onDismiss,
      modifier = Modifier.tapAwayHidesKeyboard().sheetImePadding().screenPart(overlay = true),
      sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = remember(guardedState) {
          { target: SheetValue -> target != SheetValue.Hidden || !guardedState.value }
        },
      ),
      shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
      containerColor = pageColor,
      dragHandle = dragHandle,
      content = { PlainButtons { OnGlass { content() } } },
    )
  }
}
