/*
 * Renders the Premium settings page from the client's premium state. PremiumPage collects the
 * premium, user and avatar flows and starts one load per client. It then shows either the held
 * hero, signed with the user's avatar and name, or the upcoming hero, followed by the perk groups.
 * Groups shown only to admins appear when the state's admin flag is true. Both heroes are drawn by
 * PremiumHero, which uses either the fixed gold gradient or a muted wash blended from the theme's
 * card color, together with PremiumStar, while two small composables give other screens a summary
 * line and an active flag read from the same flow.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AddReaction
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Diversity3
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material.icons.outlined.Mood
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.premium.Premium
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.PremiumBadge
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.cardShadow
import com.zenmerex.app.ui.common.PremiumInk
import com.zenmerex.app.ui.people.LocalPersonAvatars
import com.zenmerex.app.ui.people.PersonAvatar

/** What Premium includes. */
val PREMIUM_PERKS = listOf(
  Perk("Свои темы на всех устройствах", Icons.Outlined.Palette, Hue.Violet),
  Perk("Премиум-стикеры и эмодзи", Icons.Outlined.AddReaction, Hue.Amber),
  Perk("Эмодзи-статус у имени", Icons.Outlined.Mood, Hue.Pink),
  Perk(
    "Ассистенты в Telegram и Slack — круглосуточно",
    Icons.Outlined.Forum,
    Hue.Blue,
  ),
  Perk("Группы ассистентов разных людей", Icons.Outlined.Diversity3, Hue.Green, true),
  Perk("Отметки у имени — галочка и рамка", Icons.Outlined.Verified, Hue.Orange),
  Perk("Наш сервер без ограничений", Icons.Outlined.Dns, Hue.Grey),
  Perk("Зашифрованная копия настроек и ключей", Icons.Outlined.LockReset, Hue.Leaf),
  Perk("Ранний доступ к новым версиям", Icons.Outlined.Science, Hue.Violet),
)

/** Perks that are still in question. */
val PREMIUM_MAYBE = listOf(
  Perk("Облачный ассистент без своей подписки", Icons.Outlined.Cloud, Hue.Blue),
  Perk("Звонки ассистента", Icons.Outlined.Call, Hue.Green),
)

/** Inner padding of the hero card. */
private val HERO_PAD = 24.dp

/** Size of the star on the hero. */
private val STAR = 76.dp

/** Premium's fixed palette, independent of the app theme. */
private val HERO_LIGHT = Color(0xFFFFE27A)
private val HERO_DEEP = Color(0xFFEC8E1A)
/**
 * linearGradient with no offsets runs from the top-left to the bottom-right of the drawn area,
 * passing through the middle gold.
 */
private val HERO_GOLD = Brush.linearGradient(listOf(HERO_LIGHT, Color(0xFFF8B830), HERO_DEEP))

/** Premium page: the current subscription when there is one, the hero
 *  otherwise, what Premium includes, and for admins the open questions
 *  and the subscriptions console. */
@Composable
fun PremiumPage(client: HappierClient, onAdmin: () -> Unit) {
  // The value is null until a premium state arrives, and null is handled below as no subscription
  // and no admin rights.
  val premium by client.premium.collectAsState()
  // Keyed on client, so it runs once per client instance and again only if the client changes;
  // runCatching drops any failure, and the page keeps showing whatever the flow already holds.
  LaunchedEffect(client) { runCatching { client.loadPremium() } }
  val me by client.me.collectAsState()
  val avatars by client.avatars.collectAsState()
  // Read on each recomposition, so the end date shown is computed against the time of the latest
  // recomposition and does not advance on its own.
  val now = System.currentTimeMillis()
  // A null state or a false premium flag both lead to the upcoming hero.
  val held = premium?.premium == true

  // Exposes the collected avatars through LocalPersonAvatars to everything composed inside,
  // including the PersonAvatar in the held hero.
  CompositionLocalProvider(LocalPersonAvatars provides avatars) {
    if (held) {
      // The !! cannot fail because held is true only for a non-null state; a missing user or name
      // falls back to the "Вы" label, and a missing user gives an empty id.
      PremiumHeld(premium!!, me?.name ?: "Вы", me?.id.orEmpty(), now)
    } else {
      PremiumSoon()
    }
  }

  // What Premium includes.
  Group(title = "Что входит") {
    PERKS(PREMIUM_PERKS, Hue.Amber, soon = false)
  }
  // The open-questions group is hidden when the state is null or the admin flag is false.
  if (premium?.admin == true) {
    Group(title = "Под вопросом") {
      PERKS(PREMIUM_MAYBE, Hue.Grey, soon = true)
    }
  }

  // Checked separately so that the console row sits below the open-questions group.
  if (premium?.admin == true) {
    Group {
      NavRow(
        "Подписки людей",
        "Выдать или снять премиум",
        Icons.Outlined.People,
        onClick = onAdmin,
      )
    }
  }
}

/** An active subscription: the hero signed with the owner's avatar and name. */
@Composable
private fun PremiumHeld(p: Premium.State, name: String, userId: String, now: Long) {
  // A forever subscription or one with no end date gets the permanent title; otherwise
  // Premium.lastDay formats the end date against now, and own = false selects the gold face.
  PremiumHero(
    title =
      if (p.forever || p.until == null) "Премиум навсегда"
      else "Премиум до ${Premium.lastDay(p.until!!, now)}",
    own = false,
  ) {
    // spacedBy with CenterHorizontally keeps avatar, name and badge centred as a group when they
    // are narrower than the card.
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      PersonAvatar(name, userId, 28.dp)
      // weight(1f, fill = false) lets a long name shrink and ellipsize so the badge keeps its
      // room, without stretching a short name.
      AppText(
        name,
        Modifier.weight(1f, fill = false),
        color = PremiumInk,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodyLarge,
      )
      // The badge appears only when the state carries one, and it is styled for the gold face.
      p.badge?.let { PremiumBadge(it, onGold = true) }
    }
  }
}

/** No subscription yet: what it is and what it brings. */
@Composable
private fun PremiumSoon() {
  // own = true gives the muted wash, since no subscription is held.
  PremiumHero("Премиум", own = true) {
    AppText(
      "Эмодзи-статус, группы ассистентов, стикеры и другое — скоро",
      color = PremiumInk,
      style = MaterialTheme.typography.bodyMedium,
      textAlign = TextAlign.Center,
    )
  }
}

/** The premium card: a gold gradient, or with [own] a soft wash of the
 *  palette over the card color; the star, the title and [body] below. */
@Composable
private fun PremiumHero(
  title: String,
  own: Boolean,
  body: @Composable () -> Unit,
) {
  val shape = RoundedCornerShape(30.dp)
  val card = cardColor()
  // lerp at 0.22 keeps 78% of the card color, so the wash follows the theme's card color in both
  // light and dark schemes instead of the fixed gold.
  val face = if (own) {
    Brush.linearGradient(
      listOf(
        lerp(card, HERO_LIGHT, 0.22f),
        lerp(card, HERO_DEEP, 0.10f),
      ),
    )
  } else {
    HERO_GOLD
  }
  // The shadow comes before the clip so it is not cut off, and the clip comes before the
  // background so the face fills only the rounded shape.
  Box(
    Modifier
      .fillMaxWidth()
      .padding(top = 8.dp)
      .cardShadow(shape)
      .clip(shape)
      .background(face),
  ) {
    // Gloss over the face — stronger on the gold card, faint on the muted one.
    Box(
      Modifier
        .matchParentSize()
        .background(
          Brush.verticalGradient(
            0f to Color.White.copy(alpha = if (own) 0.05f else 0.30f),
            0.55f to Color.Transparent,
          ),
        ),
    )
    // Declared after the gloss box, so the content is drawn on top of the gloss.
    Column(
      Modifier
        .fillMaxWidth()
        .padding(HERO_PAD),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      PremiumStar(own)
      // The muted face sits close to the card color, so its title uses onSurface; the gold face
      // uses PremiumInk.
      AppText(
        title,
        Modifier.padding(top = 14.dp),
        color =
          if (own) MaterialTheme.colorScheme.onSurface else PremiumInk,
        style = MaterialTheme.typography.headlineSmall.copy(fontSize = 26.sp, letterSpacing = (-0.5).sp, lineHeight = 32.sp),
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center,
      )
      Box(Modifier.padding(top = 12.dp)) { body() }
    }
  }
}

// Round star badge with a soft glow behind it.
@Composable
private fun PremiumStar(own: Boolean) {
  // The glow is faint on the muted star and strong on the gold one.
  val glow = Color.White.copy(alpha = if (own) 0.16f else 0.55f)
  val face =
    Brush.linearGradient(if (own) listOf(Color(0xFFD9CDAE), Color(0xFFAE9E78)) else listOf(Color(0xFFFFD45E), Color(0xFFE2860F)))
  Box(
    Modifier
      .size(STAR)
      .drawBehind {
        // drawBehind sits before clip in the chain, so the glow is not clipped; its radius is 0.85
        // × 76dp ≈ 64.6dp, which spills well past the star's 38dp radius.
        drawCircle(
          Brush.radialGradient(listOf(glow, Color.Transparent), center, size.minDimension * 0.85f),
          size.minDimension * 0.85f,
        )
      }
      .clip(CircleShape)
      .background(face)
      .border(3.dp, Color.White.copy(alpha = if (own) 0.5f else 0.85f), CircleShape),
    contentAlignment = Alignment.Center,
  ) {
    // 0.56 × 76dp ≈ 42.6dp, and the icon has no content description, so accessibility services
    // skip it.
    Icon(Icons.Filled.Star, contentDescription = null, Modifier.size(STAR * 0.56f), tint = Color.White)
  }
}

/** One-line summary of the current subscription. */
@Composable
fun rememberPremiumLine(client: HappierClient): String {
  val premium by client.premium.collectAsState()
  // The result is recomputed against the current time on each recomposition, and orEmpty turns a
  // null summary into an empty line.
  return Premium.summary(premium, System.currentTimeMillis()).orEmpty()
}

/** Whether the subscription is active right now. */
@Composable
fun rememberHasPremium(client: HappierClient): Boolean {
  val premium by client.premium.collectAsState()
  // True only when a state exists and it reports itself active at the current time, so a null
  // state counts as no subscription.
  return premium?.active(System.currentTimeMillis()) == true
}
