/*
 * Draws the caption card under a portrait. It reduces a Presence and two override flags to three
 * values: a status icon, an accent flag and an optional set of level bars. It then lays out an
 * optional name row and an always-shown status row inside a floating glass card. Every choice
 * follows one priority: call end, then incoming call, then mic off, then activity, then attention.
 * The status icon and the status text share one tone.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.CellTower
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.floatingGlass
import com.zenmerex.app.ui.theme.LocalAppTokens

/**
 * Наборы полос уровня для голоса ассистента, пользователя и выключенного микрофона.
 */
private val LEVEL_VOICE = emptyList<Int>()
private val LEVEL_YOU = emptyList<Int>()
private val LEVEL_FLAT = emptyList<Int>()

/**
 * Подпись под портретом в стеклянной плашке:
 * - строка имени (14 sp Bold onSurface + полосы уровня справа), показывается если `hasName`;
 * - строка состояния (12 sp + необязательная иконка статуса), показывается всегда.
 *
 * Полосы уровня рисуются только без конца связи и входящей связи: mute → [LEVEL_FLAT] (text30),
 * спикер → [LEVEL_VOICE], пользователь → [LEVEL_YOU] (оба primary).
 */
@Composable
internal fun PortraitCaption(
  presence: Presence,
  name: String,
  hasName: Boolean,
  largeOverride: Boolean,
  showOverride: Boolean,
  glassWidth: Dp,
) {
  // tokens may be null, so each token colour below falls back to a colour-scheme colour (text30 to
  // outline, text50 to onSurfaceVariant).
  val cs = MaterialTheme.colorScheme
  val tokens = LocalAppTokens.current
  // Mute is read from the marks, separately from activity, so a participant can be both muted and
  // Speaking at once.
  val mic = presence.marks.contains(Presence.Mark.MicOff)
  val speaking = presence.activity == Presence.Activity.Speaking
  // Listening and Hearing are treated alike: both get the Mic icon and the LEVEL_YOU bars.
  val listening = presence.activity == Presence.Activity.Listening || presence.activity == Presence.Activity.Hearing
  // Connecting is grouped with Thinking, so both show MoreHoriz and neither gets level bars.
  val thinking = presence.activity == Presence.Activity.Thinking || presence.activity == Presence.Activity.Connecting

  // The first matching branch wins. For example, if largeOverride and showOverride are both true
  // the icon is CallEnd, and a muted Speaking presence gets MicOff rather than GraphicEq.
  val overrideIcon: ImageVector? = when {
    largeOverride -> Icons.Outlined.CallEnd
    showOverride -> Icons.Outlined.CellTower
    mic -> Icons.Outlined.MicOff
    speaking -> Icons.Outlined.GraphicEq
    listening -> Icons.Outlined.Mic
    thinking -> Icons.Outlined.MoreHoriz
    // attention only supplies an icon when no override, mute or activity branch has matched.
    presence.attention != null -> Icons.Outlined.ChatBubbleOutline
    else -> null
  }
  // Акцентный (primary) тон строки состояния: не при конце связи и не при выключенном микрофоне.
  val accentRow = largeOverride.not() && mic.not() && (showOverride || speaking || listening || thinking || presence.attention != null)

  // Полосы уровня выводятся только в строке имени.
  val levels: List<Int>? = when {
    // Either override hides the bars, even while the presence is Speaking.
    largeOverride || showOverride -> null
    // Mute is checked before speaking, so a muted speaker gets the flat set in the muted colour.
    mic -> LEVEL_FLAT
    speaking -> LEVEL_VOICE
    listening -> LEVEL_YOU
    else -> null
  }

  // The card is at least glassWidth wide and otherwise takes the intrinsic width of its widest
  // row, so the name row's fillMaxWidth spans exactly that width.
  Column(
    modifier = Modifier
      .widthIn(min = glassWidth)
      .width(IntrinsicSize.Max)
      .floatingGlass(RoundedCornerShape(14.dp), 8.dp)
      .padding(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 7.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // With hasName false, levels is still computed but nothing draws it.
    if (hasName) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        AppText(
          text = name,
          color = cs.onSurface,
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold,
          letterSpacing = 0.sp,
          lineHeight = 17.sp,
          maxLines = 1,
        )
        // The weighted spacer takes up the leftover width, which pushes the bars to the right edge
        // of the row.
        Spacer(Modifier.width(8.dp).weight(1f))
        if (levels != null) {
          // Полосы при выключенном микрофоне приглушены (text30), остальные — primary.
          LevelBars(levels, if (mic) tokens?.text30 ?: cs.outline else cs.primary)
        }
      }
    }
    Row(
      modifier = Modifier.padding(top = 1.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
      // Цвет строки состояния: primary при акценте, иначе text50.
      val tone = if (accentRow) cs.primary else tokens?.text50 ?: cs.onSurfaceVariant
      // Иконка статуса — тем же тоном, что и строка состояния.
      if (overrideIcon != null) {
        // The icon has no content description because the text next to it carries the same state.
        Icon(
          imageVector = overrideIcon,
          contentDescription = null,
          modifier = Modifier.size(15.dp),
          tint = tone,
        )
      }
      // Overrides replace the presence text with fixed labels in the same priority order as the
      // icon.
      val plate = when {
        largeOverride -> "конец связи"
        showOverride -> "входящая связь"
        else -> presence.plate()
      }
      // The weight follows accentRow, just as the tone does, so accented states are both coloured
      // and emphasised.
      AppText(
        text = plate,
        color = tone,
        fontSize = 12.sp,
        fontWeight = if (accentRow) FontWeight.SemiBold else FontWeight.Normal,
        letterSpacing = 0.sp,
        lineHeight = 16.sp,
        maxLines = 1,
      )
    }
  }
}
