/*
 * Draws a bottom bar as a rounded capsule of icon tabs, in which the focused tab widens to show
 * its label and a tinted highlight slides beneath it. SpacesBar works out one label size shared by
 * all tabs and builds each tab's mark, adding settingsMark() to the Apps tab. It hands the
 * animated values from rememberCapsuleMotion to capsuleLayout, which splits the width between the
 * tabs and places the highlight between a fast leading edge and a slow trailing edge. CapsuleTab
 * reads the same values through lambdas during layout and drawing. TabBadge draws counts inside
 * the bar, and MarkBadge draws them elsewhere.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.update.PackageActivity
import com.zenmerex.app.platform.reduceMotion
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.GlassZone
import com.zenmerex.app.ui.common.LocalBarGlass
import com.zenmerex.app.ui.common.barGlass
import com.zenmerex.app.ui.common.glassHere
import com.zenmerex.app.ui.common.glassShine
import com.zenmerex.app.ui.common.glassSurface
import com.zenmerex.app.ui.common.withTick
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.countInk
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * This is the label font size in sp that fitLabel tries first before stepping down by 0.5.
 */
private const val LABEL_SP = 14f

/**
 * This is the floor for fitLabel. A label that is still too wide at this size is hidden by
 * SpacesBar instead of shrinking further.
 */
private const val LABEL_LEAST_SP = 8.5f

/**
 * A stiff, well-damped spring drives each tab's open value, so the leading edge of the highlight
 * reaches the new tab quickly.
 */
internal val LEAD_SPRING = spring<Float>(dampingRatio = 0.9f, stiffness = 700f, visibilityThreshold = 0.001f)

/**
 * A softer, less damped spring drives the trail values, so the rear edge lags and the highlight
 * briefly spans both tabs.
 */
internal val TRAIL_SPRING = spring<Float>(dampingRatio = 0.78f, stiffness = 380f, visibilityThreshold = 0.001f)

/**
 * PILL_START and PILL_END are subtracted, along with the 24dp icon and the badge gap, when
 * SpacesBar works out how wide a label may be.
 */
internal val PILL_START = 10.dp

internal val PILL_END = 12.dp

/**
 * capsuleLayout reports at least this height and centres the tabs vertically within it.
 */
private val CAPSULE_HEIGHT = 62.dp

/**
 * This is the width of a closed tab. It is reserved for every other tab when sizing a label and is
 * the smallest width capsuleLayout gives a closed tab.
 */
private val ICON_TAB = 44.dp

/**
 * A tap on a tab reports its space through onSelect. A space missing from marks counts as
 * SpaceMark.None.
 */
@Composable
fun SpacesBar(
  selected: Space,
  onSelect: (Space) -> Unit,
  marks: Map<Space, SpaceMark> = emptyMap(),
  modifier: Modifier = Modifier,
  settingsOn: Boolean = false,
) {
  val settings = settingsMark()
  // While settingsOn is true, the Apps tab is highlighted regardless of selected; otherwise the
  // highlight follows selected.tab.
  val focus = if (settingsOn) Space.Apps else selected.tab
  val look = capsuleLook()
  BoxWithConstraints(
    modifier.fillMaxWidth().navigationBarsPadding().padding(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 8.dp),
  ) {
    // Один размер подписей на весь бар — самый мелкий из подобранных;
    // подписи, что не влезают в свою долю и при нём, не показываются.
    val measurer = rememberTextMeasurer()
    val style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold)
    val density = androidx.compose.ui.platform.LocalDensity.current
    // For each tab, this gives the pixels its label could use if that tab were the open one and
    // every other tab shrank to ICON_TAB. The 12dp is the capsule's 6dp padding on both sides. For
    // example, with four tabs, a maxWidth of 360dp and no mark: 360 - 12 - 3*44 - (10 + 24 + 6 +
    // 12) = 164dp.
    val widthPx = Space.bar.associateWith { space ->
      val mark = (marks[space] ?: SpaceMark.None).let { if (space == Space.Apps) it.with(settings) else it }
      with(density) {
        val room = maxWidth - 12.dp - ICON_TAB * (Space.bar.size - 1) -
          (PILL_START + 24.dp + labelGap(mark) + PILL_END)
        room.toPx()
      }
    }
    // Map equality compares contents, so labels are measured again only when the widths, style or
    // density actually change.
    val (labelSize, labelOn) = remember(widthPx, style, density) {
      // The smallest of the per-tab best sizes is used for every tab. If one label fits only at
      // 11sp, all labels are drawn at 11sp.
      val s = Space.bar.minOf { fitLabel(measurer, it.label, style, widthPx.getValue(it)).value }.sp
      // A label can still be too wide here, because fitLabel stops at LABEL_LEAST_SP whether or
      // not the label fits. Such tabs stay icon-only.
      s to Space.bar.filterTo(mutableSetOf()) { fits(measurer, it.label, style.copy(fontSize = s), widthPx.getValue(it)) }
    }
    // indexOf returns -1 when focus is not in Space.bar, and rememberCapsuleMotion then has
    // nothing to animate.
    val anim = rememberCapsuleMotion(Space.bar.indexOf(focus), reduceMotion())
    val shown = capsuleGlass(Modifier.fillMaxWidth().heightIn(min = CAPSULE_HEIGHT), look)
      .padding(horizontal = 6.dp, vertical = 7.dp)
    // anim is the same remembered object across recompositions, so the policy is built once. Its
    // animated values are read during measurement, so each frame triggers a new layout pass rather
    // than a recomposition.
    val policy = remember(anim) {
      MeasurePolicy { measurables, constraints -> capsuleLayout(this, measurables, constraints, anim) }
    }
    // Child order matters: capsuleLayout takes the first child as the highlight and the rest, in
    // Space.bar order, as tabs. This keeps the index i in line with anim.open[i].
    Layout(
      content = {
        Box(Modifier.clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)))
        Space.bar.forEachIndexed { i, space ->
          val mark = (marks[space] ?: SpaceMark.None).let { if (space == Space.Apps) it.with(settings) else it }
          // open and bump are passed as lambdas so that CapsuleTab reads the animation values only
          // while laying out and drawing.
          CapsuleTab(
            space = space,
            on = space == focus,
            open = { anim.open[i].value },
            bump = { anim.bump[i].value },
            mark = mark,
            ring = look.fill,
            labelSize = if (space in labelOn) labelSize else null,
          ) { onSelect(space) }
        }
      },
      modifier = shown,
      measurePolicy = policy,
    )
  }
}

/**
 * Keeps one set of animated values per tab and moves them toward index chosen. When reduce is
 * true, every change jumps immediately instead of animating.
 */
@Composable
private fun rememberCapsuleMotion(
  chosen: Int,
  reduce: Boolean,
): CapsuleMotion {
  val anim = remember { CapsuleMotion(Space.bar.size, chosen) }
  // Changing either key cancels the previous run along with the animations it launched. The new
  // run continues from the values reached so far.
  LaunchedEffect(chosen, reduce) {
    // Вкладки нет в баре: анимировать нечего.
    if (chosen < 0) return@LaunchedEffect
    val from = anim.chosen
    anim.chosen = chosen
    // The direction changes only on a real move, so toggling reduce keeps the last direction.
    if (from != chosen) anim.rightward = chosen > from
    if (reduce) {
      anim.open.forEachIndexed { i, a -> a.snapTo(if (i == chosen) 1f else 0f) }
      anim.trail.forEachIndexed { i, a -> a.snapTo(if (i == chosen) 1f else 0f) }
      // Every icon returns to normal scale, dropping any bump that is in progress.
      anim.bump.forEach { it.snapTo(1f) }
    } else {
      // Ведущий край подложки идёт на жёсткой пружине, отстающий — на мягкой.
      anim.open.forEachIndexed { i, a ->
        launch {
          a.animateTo(if (i == chosen) 1f else 0f, LEAD_SPRING)
        }
      }
      anim.trail.forEachIndexed { i, a ->
        launch {
          a.animateTo(if (i == chosen) 1f else 0f, TRAIL_SPRING)
        }
      }
      // Недоигранный подскок остальных иконок возвращаем к исходному масштабу.
      anim.bump.forEachIndexed { i, a ->
        if (i != chosen && a.value != 1f) {
          // The icon grows briefly to 1.04 over 90ms, then a bouncy spring brings it back to 1.
          launch {
            a.animateTo(1.04f, tween(90))
            a.animateTo(1f, spring(dampingRatio = 0.32f, stiffness = 414f, visibilityThreshold = 0.001f))
          }
        }
      }
      // The newly chosen icon jumps to 1.12 and springs back with low damping, so it visibly
      // wobbles. If only reduce changed, from equals chosen and no bump happens.
      if (from != chosen) {
        launch {
          anim.bump[chosen].snapTo(1.12f)
          anim.bump[chosen].animateTo(1f, spring(dampingRatio = 0.26f, stiffness = 377f, visibilityThreshold = 0.001f))
        }
      }
    }
  }
  return anim
}

/** Сдвиг бейджа от левого края иконки: чем длиннее число, тем левее. */
private fun badgeStart(mark: SpaceMark) = when {
  // A count above 99 is shown as "99+", the widest text, so it starts furthest left.
  mark.count > 99 -> 8.dp
  mark.count > 9 -> 11.dp
  else -> 14.dp
}

/** Место под бейдж рядом с подписью, по длине счётчика. */
private fun labelGap(mark: SpaceMark) = when {
  // This gap is subtracted from a label's room in SpacesBar and passed to TabPolicy. A tab without
  // a count keeps 6dp.
  mark.count > 99 -> 22.dp
  mark.count > 9 -> 14.dp
  mark.count > 0 -> 12.dp
  else -> 6.dp
}

private fun fits(
  measurer: TextMeasurer,
  label: String,
  style: TextStyle,
  room: Float,
): Boolean = measurer.measure(label, style, softWrap = false, maxLines = 1).size.width <= room

/**
 * Раскладка капсулы: первый элемент — подложка выбранной вкладки, остальные — вкладки.
 * Открытая вкладка получает свою естественную ширину, закрытые делят остаток поровну.
 */
private fun capsuleLayout(
  scope: MeasureScope,
  measurables: List<Measurable>,
  constraints: Constraints,
  anim: CapsuleMotion,
): MeasureResult {
  // For example, take a width of 360px, four tabs and tab = 44px.
  val width = constraints.maxWidth
  val kaplya = measurables.first()
  val primary = measurables.drop(1)
  val tabs = primary.size
  val tab = scope.run { ICON_TAB.roundToPx() }
  // This is the most an open tab may take while every other tab keeps ICON_TAB, but never less
  // than one ICON_TAB.
  val room = (width - tab * (tabs - 1)).coerceAtLeast(tab)
  val open = anim.open.map { it.value.coerceIn(0f, 1f) }
  // Natural width is measured only for tabs that are at least partly open. A fully closed tab
  // contributes 0.
  val nat = primary.mapIndexed { i, tab ->
    if (open[i] > 0f) minOf(tab.maxIntrinsicWidth(constraints.maxHeight), room).toFloat() else 0f
  }
  // Ширина закрытой вкладки: остаток после открытых, делённый на суммарную «закрытость».
  val rest = tabs - open.sum()
  // Continuing the example with tab 0 fully open at a natural width of 180: rest = 3 and component
  // = (360 - 180) / 3 = 60. Halfway between tabs 0 and 1, both with a natural width of 180: open
  // is 0.5 each, the weighted sum is still 180, so component is 60 again. Tabs 0 and 1 then get
  // 120 each and the others 60.
  val component = if (rest > 1e-3f) {
    ((width - open.indices.sumOf { (nat[it] * open[it]).toDouble() }.toFloat()) / rest)
      .coerceAtLeast(tab.toFloat())
  } else {
    // When every tab is fully open nothing is left to share, so the width falls back to ICON_TAB.
    tab.toFloat()
  }
  // cuts[i] and cuts[i+1] are tab i's left and right edges. Each tab's width moves linearly from
  // component to its natural width as open[i] goes from 0 to 1.
  val cuts = FloatArray(tabs + 1)
  for (i in 0 until tabs) cuts[i + 1] = cuts[i] + component + open[i] * (nat[i] - component)
  // Widths come from rounded edges rather than rounded widths, so rounding never builds up along
  // the row and neighbouring tabs touch.
  val placed = primary.mapIndexed { i, t ->
    val width = (cuts[i + 1].roundToInt() - cuts[i].roundToInt()).coerceAtLeast(0)
    t.measure(Constraints.fixedWidth(width))
  }
  // The highlight takes the tallest tab's height, and every child is centred within the layout
  // height.
  val ph = placed.maxOf { it.height }
  val height = maxOf(ph, constraints.minHeight)
  val trail = anim.trail.map { it.value.coerceIn(0f, 1f) }
  // Ведущий край подложки идёт за `open`, отстающий — за `trail`.
  val (from, to) = if (anim.rightward) trail to open else open to trail
  // This is the weighted mean of f over the tabs. It is null when all the weights are zero.
  fun edge(of: List<Float>, f: (Int) -> Float) =
    of.sum().takeIf { it > 1e-3f }?.let { sum -> of.indices.sumOf { (of[it] * f(it)).toDouble() }.toFloat() / sum }
  val head = edge(from) { cuts[it] }
  val tail = edge(to) { cuts[it + 1] }
  // The highlight is measured and placed only when both edges exist and it has a positive width.
  val liquid = if (head != null && tail != null && tail > head) {
    kaplya.measure(Constraints.fixed((tail - head).roundToInt(), ph))
  } else {
    null
  }
  return scope.layout(width, height) {
    liquid?.place(head!!.roundToInt(), (height - ph) / 2)
    placed.forEachIndexed { i, t -> t.place(cuts[i].roundToInt(), (height - t.height) / 2) }
  }
}

/**
 * Наибольший размер шрифта от [from] до [least] с шагом 0.5sp, при котором подпись
 * в одну строку помещается в [room] пикселей.
 */
fun fitLabel(
  measurer: TextMeasurer,
  label: String,
  style: TextStyle,
  room: Float,
  from: Float = LABEL_SP,
  least: Float = LABEL_LEAST_SP,
): TextUnit {
  // Sizes are tried in the order from, from - 0.5, and so on, stopping at the first one that fits.
  // Going from 14 to 8.5 takes at most 11 steps. least is returned even if the label is still too
  // wide, which is why SpacesBar checks again with fits.
  var size = from
  while (size > least &&
    measurer.measure(label, style.copy(fontSize = size.sp), softWrap = false, maxLines = 1).size.width > room
  ) size -= 0.5f
  return size.sp
}

@Composable
private fun capsuleLook(): CapsuleLook {
  // When app tokens are present, their dark flag decides. Otherwise, a background with luminance
  // below 0.5 counts as dark.
  val dark = LocalAppTokens.current?.dark
    ?: (MaterialTheme.colorScheme.background.luminance() < 0.5f)
  return if (dark) {
    CapsuleLook(
      Color(0xFF3E3D48).copy(alpha = 0.92f),
      Color(0xFF3E3D48).copy(alpha = 0.7f),
      Color.White.copy(alpha = 0.08f),
      Color.Black.copy(alpha = 0.45f),
    )
  } else {
    CapsuleLook(
      Color.White.copy(alpha = 0.86f),
      Color.White.copy(alpha = 0.66f),
      Color.White.copy(alpha = 0.9f),
      Color(0xFF1E193C).copy(alpha = 0.16f),
    )
  }
}

/** Фон капсулы: тень, стекло или заливка, блик и обводка. */
@Composable
private fun capsuleGlass(
  modifier: Modifier,
  look: CapsuleLook,
): Modifier {
  // A 50 percent corner makes both ends of the capsule full semicircles.
  val shape = RoundedCornerShape(50)
  // Под общим стеклом баров капсула рисуется тем же стеклом.
  val under = LocalBarGlass.current
  // glassHere() is asked only when there is no shared bar glass. Under shared glass, glass stays
  // false.
  val glass = if (under == null) glassHere() else false
  return modifier
    .then(
      // Тень рисуем сами, если капсула не на стеклянной поверхности.
      if (glass) {
        Modifier
      } else {
        // This shadow layer is added whenever glassHere() was not true, including under shared bar
        // glass. Its ambient shadow uses half the alpha of look.shade.
        Modifier.graphicsLayer {
          shadowElevation = 14.dp.toPx()
          this.shape = shape
          // The layer does not clip its content; the shape only outlines the shadow, and clipping
          // happens in the background step below.
          clip = false
          spotShadowColor = look.shade
          ambientShadowColor = look.shade.copy(alpha = look.shade.alpha * 0.5f)
        }
      },
    )
    .then(
      when {
        // Shared bar glass comes first, then the local glass surface with the fill made opaque,
        // and otherwise a plain clipped fill.
        under != null -> Modifier.barGlass(shape, look.glass)
        glass -> Modifier.glassSurface(shape, look.fill.copy(alpha = 1f), 0.6f, zone = GlassZone.Panels)
        else -> Modifier.clip(shape).background(look.fill)
      },
    )
    .glassShine(shape)
    .border(1.dp, look.rim, shape)
}

/** Вкладка: иконка с бейджем и подпись, появляющаяся по мере раскрытия [open]. */
@Composable
private fun CapsuleTab(
  space: Space,
  on: Boolean,
  open: () -> Float,
  bump: () -> Float,
  mark: SpaceMark,
  ring: Color,
  labelSize: TextUnit?,
  onClick: () -> Unit,
) {
  val primary = MaterialTheme.colorScheme.primary
  // Подпись компонуется, только пока вкладка хоть немного открыта.
  val labeled by remember { derivedStateOf { open() > 0.002f } }
  // The icon tint fades between primary and onSurfaceVariant over 160ms whenever on changes.
  val ink by animateColorAsState(
    if (on) primary else MaterialTheme.colorScheme.onSurfaceVariant,
    animationSpec = tween(durationMillis = 160),
    label = "tab-ink",
  )
  Box(
    modifier = Modifier
      .heightIn(min = 48.dp)
      .clickable(interactionSource = null, indication = null, role = Role.Tab, onClick = withTick(onClick))
      .semantics {
        selected = on
        // The result reads as "label: 5" when there is a count. The dot text is used only when the
        // count is 0.
        contentDescription = space.label +
          if (mark.count > 0) ": ${mark.count}" else if (mark.dot) ": есть новое" else ""
      },
    contentAlignment = Alignment.Center,
  ) {
    // hasLabel is false when SpacesBar found that the label does not fit. In that case the label
    // is never composed and TabPolicy is told there is none.
    val hasLabel = labelSize != null
    Layout(
      content = {
        Box(Modifier.size(24.dp), contentAlignment = Alignment.TopStart) {
          Icon(
            if (on) space.filledIcon else space.icon,
            contentDescription = null,
            // Иконка подскакивает по [bump].
            modifier = Modifier.size(24.dp).graphicsLayer {
              // bump is read inside the graphics layer block, so its frames only redraw the icon.
              val b = bump()
              scaleX = b
              scaleY = b
            },
            tint = ink,
          )
          // The badge sits at the icon's top-left corner, shifted right by badgeStart and up by
          // 5dp. Unbounded wrapping lets it extend outside the 24dp box instead of being squeezed.
          TabBadge(
            mark,
            ring,
            Modifier
              .align(Alignment.TopStart)
              .offset(badgeStart(mark), (-5).dp)
              .wrapContentSize(Alignment.TopStart, unbounded = true),
          )
        }
        if (labeled && hasLabel) {
          // The label's alpha follows open. The text keeps its full unbounded width, and the clip
          // cuts off whatever lies outside the box as the tab widens.
          Box(Modifier.clipToBounds().graphicsLayer { alpha = open().coerceIn(0f, 1f) }, contentAlignment = Alignment.TopStart) {
            AppText(
              text = space.label,
              color = MaterialTheme.colorScheme.onSurface,
              fontWeight = FontWeight.SemiBold,
              softWrap = false,
              maxLines = 1,
              style = MaterialTheme.typography.labelLarge.copy(fontSize = labelSize!!),
              modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true),
            )
          }
        }
      },
      measurePolicy = remember(hasLabel, mark) { TabPolicy(open, hasLabel, labelGap(mark)) },
    )
  }
}

/** Бейдж вкладки: число в кольце цвета капсулы или точка. */
@Composable
private fun TabBadge(
  mark: SpaceMark,
  ring: Color,
  modifier: Modifier,
) {
  // A count takes precedence over a dot. If there is neither, nothing is drawn.
  when {
    mark.count > 0 -> {
      // A 1.5dp ring in the capsule's fill colour, made opaque, separates the number from the icon
      // beneath it.
      Box(
        modifier
          .clip(CircleShape)
          .background(ring.copy(alpha = 1f))
          .padding(1.5.dp),
        contentAlignment = Alignment.TopStart,
      ) {
        // The badge is at least 16dp and round; longer numbers stretch it into a pill.
        Box(
          Modifier
            .defaultMinSize(minWidth = 16.dp, minHeight = 16.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary)
            .padding(horizontal = 4.dp),
          contentAlignment = Alignment.Center,
        ) {
          val fontScale = LocalDensity.current.fontScale
          val digits = if (mark.count > 99) "99+" else mark.count.toString()
          // Масштаб шрифта учитывается только до 1.2.
          val textSize = minOf(fontScale, 1.2f) * 10.5f / fontScale
          // Sizes in sp are multiplied by fontScale, so dividing by fontScale and multiplying by
          // min(fontScale, 1.2) caps the drawn size. At fontScale 1.5, the text is 1.2 * 10.5 /
          // 1.5 = 8.4sp, which draws as 12.6, the same as at 1.2. The line height is capped the
          // same way at 15.6.
          val textLine = minOf(fontScale, 1.2f) * 13f / fontScale
          AppText(
            digits,
            color = countInk(),
            fontSize = textSize.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = textLine.sp,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
          )
        }
      }
    }
    mark.dot -> Box(
      modifier
        .offset(2.dp, 4.dp)
        .size(8.dp)
        .clip(CircleShape)
        .background(MaterialTheme.colorScheme.primary),
    )
  }
}

/** Точка на вкладке, пока идут операции с пакетами. */
@Composable
fun settingsMark(): SpaceMark {
  val busy by PackageActivity.busy.collectAsState()
  // busy is collected as Compose state, so the bar updates whenever it changes. Any positive value
  // gives a dot with no count.
  return if (busy > 0) SpaceMark(0, true) else SpaceMark.None
}

/** Сложение меток: счётчики складываются, точка — если есть у любой. */
fun SpaceMark.with(other: SpaceMark) = SpaceMark(count + other.count, dot || other.dot)

/** Бейдж с числом или точкой вне бара. */
@Composable
fun MarkBadge(
  mark: SpaceMark,
  modifier: Modifier = Modifier,
) {
  val primary = MaterialTheme.colorScheme.primary
  // The same precedence as in TabBadge applies: a count over a dot, and nothing when there is
  // neither.
  when {
    mark.count > 0 -> Box(
      modifier
        .clip(CircleShape)
        .background(primary)
        .padding(horizontal = 5.dp),
      contentAlignment = Alignment.Center,
    ) {
      val fontScale = LocalDensity.current.fontScale
      // Up to fontScale 1.5, the digits are 10sp and grow with the scale, reaching a drawn size of
      // 15 at 1.5. Above that, 15 / fontScale sp holds the drawn size at 15; for example,
      // fontScale 2 gives 7.5sp.
      AppText(
        if (mark.count > 99) "99+" else mark.count.toString(),
        color = countInk(),
        // При масштабе шрифта больше 1.5 итоговый размер цифр больше не растёт.
        fontSize = if (fontScale > 1.5f) (15f / fontScale).sp else 10.sp,
        style = MaterialTheme.typography.labelSmall,
      )
    }
    // The dot is moved 4dp left and 4dp down from where the modifier places it.
    mark.dot -> Box(
      modifier
        .offset((-4).dp, 4.dp)
        .size(8.dp)
        .clip(CircleShape)
        .background(MaterialTheme.colorScheme.primary),
    )
  }
}
