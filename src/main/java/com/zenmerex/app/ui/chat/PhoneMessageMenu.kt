/*
 * Wraps a chat message in a touch area where a long press opens an anchored dropdown of reactions
 * and message actions, and a double tap sends the quick reaction. An outer pointer handler records
 * where each press lands, and the inner box records its own layout coordinates. On opening, openAt
 * estimates the menu height and asks MenuBeside.plan for an anchor slice and an optional area to
 * reveal. If there is such an area it is scrolled into view before the menu shows. Nested content
 * reaches the menu through LocalAttachmentMenu, and the menu height measured in an earlier frame
 * feeds both later plans and the choice of direction.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.DropdownMenu
import com.zenmerex.app.ui.common.DropdownMenuItem
import com.zenmerex.app.ui.theme.LocalDisplayPrefs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Gap kept between the menu and the edge of the pane. */
private val menuMargin = 48.dp

/**
 * Lower bound for the bottom inset, used when the reported nav bar inset is smaller, for example
 * zero.
 */
private val navBarFallback = 48.dp

/** Room taken by the chat chrome, handed to the slice planner. */
private val chatChrome = 160.dp

/** Smallest slice the planner may give the menu. */
private val minMenuSlice = 72.dp

/** Vertical padding added to the menu height. */
private val menuVerticalPadding = 16.dp

/** The menu entry that opens the message's text for selecting a part of it. */
private const val selectTextLabel = "Выделить текст"
/**
 * Icon shown next to the select-text entry.
 */
private val selectTextIcon = Icons.Outlined.TextFields

/**
 * Touch long-press menu anchored to the press, plus double-tap
 * quick-reaction.
 */
@Composable
fun PhoneMessageMenuArea(
    actions: List<MessageAction>,
    modifier: Modifier,
    reactions: ReactionPick?,
    body: MessageBody?,
    content: @Composable () -> Unit,
) {
    // Drives both the dropdown's expanded flag and the shrink animation of the message.
    val menuOpen = remember { mutableStateOf(false) }
    // Actions handed in by nested content through the menu's open. They are cleared on close, so a
    // later plain long press passes an empty list.
    val attachmentActions = remember { mutableStateOf<List<MessageAction>>(emptyList()) }
    // Read through state so the gesture handlers, keyed once, see the latest values.
    val pick = rememberUpdatedState(reactions)
    val quick = rememberUpdatedState(LocalDisplayPrefs.current.quickReaction)
    val selectText = LocalSelectText.current
    val haptics = LocalHapticFeedback.current
    // Holds the latest openAt and is reassigned on every composition. This lets the menu object
    // and gesture handlers, which are created once, always call the current plan.
    val openMenu = remember { mutableStateOf<(List<MessageAction>) -> Unit>({}) }
    val menu = remember(haptics) {
        object : AttachmentMenu {
            /**
             * Does nothing; the actions are only taken in open.
             */
            override fun prepare(actions: List<MessageAction>) {
            }

            override fun open(actions: List<MessageAction>) {
                attachmentActions.value = actions
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                openMenu.value(actions)
            }

            /**
             * Null when there is nothing to react with. Otherwise it returns a lambda that sends
             * the quick reaction currently set in the display preferences.
             */
            override val react: (() -> Unit)?
                get() = pick.value?.let { p -> { p.quick(quick.value) } }
        }
    }
    // Y of the last press relative to the outer Box. It stays 0 until the first touch.
    val pressY = remember { mutableFloatStateOf(0f) }
    // A one-slot array, so onGloballyPositioned can store coordinates on every layout pass without
    // writing to state and causing recomposition.
    val root = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val bringIntoView = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // Null means the popup anchors to the whole message area.
    val slice = remember { mutableStateOf<MenuBeside.Slice?>(null) }
    val anchor = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // 0 until the menu has been measured once. The plan then takes the larger of this value and
    // the estimate.
    val menuHeight = remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Extra room needed below the anchor when choosing a direction. At density 2 this is 96 px for
    // the margin plus 32 px for the padding, so 128 px in total.
    val menuGapPx = with(density) { menuMargin.roundToPx() + menuVerticalPadding.roundToPx() }
    val systemBars = WindowInsets.systemBars
    // Subtracted from root positions so the planner works in space below the status bar.
    val statusTop = systemBars.getTop(density)
    // Never reserve less than a fallback nav bar height for the bottom inset.
    val navBarPx = systemBars.getBottom(density).coerceAtLeast(with(density) { navBarFallback.roundToPx() })
    val selectableNow = body?.text?.isNotBlank() == true && selectText != null

    // Rebuilt whenever one of the keys changes, so a stale closure never plans with old reactions,
    // actions or insets.
    val openAt =
        remember<(List<MessageAction>) -> Unit>(density, reactions, actions, selectableNow, root, statusTop, navBarPx, scope, bringIntoView) {
            { opening: List<MessageAction> ->
                val estimatePx = with(density) {
                    // A size computed from the content alone, used before the real menu has a
                    // measured height.
                    MenuBeside.estimate(
                        reactions = reactions,
                        items = withAttachment(opening, actions),
                        selectText = selectableNow,
                    ).roundToPx()
                }
                // Null when the message has not been laid out or is detached. In that case there
                // is no plan, the slice is reset and the menu opens at once.
                val row = root[0]?.takeIf { it.isAttached }
                // Menu height is the larger of the estimate and the measure, plus padding. For
                // example, with an estimate of 300, a measured height of 340 and 32 px of padding,
                // the value is 372. The window is root height minus status bar and nav bar, for
                // example 2400 - 80 - 96 = 2224.
                val laid =
                    row?.let { r ->
                        MenuBeside.plan(
                            top = r.positionInRoot().y - statusTop,
                            height = r.size.height.toFloat(),
                            pressY = pressY.floatValue,
                            menu = maxOf(estimatePx, menuHeight.intValue) + with(density) { menuVerticalPadding.toPx() },
                            window = r.findRootCoordinates().size.height - statusTop.toFloat() - navBarPx,
                            margin = with(density) { menuMargin.toPx() },
                            chrome = with(density) { chatChrome.toPx() },
                            minSlice = with(density) { minMenuSlice.toPx() },
                        )
                    }
                // Set before the menu opens, so the anchor box moves to the chosen slice first.
                slice.value = laid?.slice
                val reveal = laid?.reveal
                if (reveal == null) {
                    menuOpen.value = true
                } else {
                    // bringIntoView suspends until scrolling ends. Only after that does the menu
                    // open, so it anchors to the row in its new position.
                    scope.launch {
                        bringIntoView.bringIntoView(reveal)
                        menuOpen.value = true
                    }
                }
            }
        }
    openMenu.value = openAt

    // Also drops any attachment actions, so they do not leak into the next long press.
    val close: () -> Unit = {
        menuOpen.value = false
        attachmentActions.value = emptyList()
    }

    // Shrinks the message to 96% while the menu is open and springs back when it closes.
    val press by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (menuOpen.value) 0.96f else 1f,
        animationSpec = androidx.compose.animation.core.spring(
            dampingRatio = androidx.compose.animation.core.Spring.DampingRatioMediumBouncy,
            stiffness = androidx.compose.animation.core.Spring.StiffnessMedium,
        ),
        label = "press",
    )

    Box(
        modifier = Modifier.pointerInput(Unit) {
            // requireUnconsumed = false lets this handler see every down, even ones the inner tap
            // detector consumes.
            awaitEachGesture {
                // Remember where the press landed for the menu planner.
                pressY.floatValue = awaitFirstDown(requireUnconsumed = false).position.y
            }
        },
    ) {
        Box(
            modifier = modifier
                .bringIntoViewRequester(bringIntoView)
                .onGloballyPositioned { root[0] = it }
                .graphicsLayer { scaleX = press; scaleY = press }
                .pointerInput(Unit) {
                    // A long press reuses whatever attachment actions are held, which after a
                    // close is an empty list.
                    detectTapGestures(
                        onDoubleTap = { pick.value?.quick(quick.value) },
                        onLongPress = {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            openMenu.value(attachmentActions.value)
                        },
                    )
                },
        ) {
            // Lets nested content open this same menu with its own actions or trigger the quick
            // reaction.
            CompositionLocalProvider(LocalAttachmentMenu provides menu) {
                content()
            }
        }
        // The popup anchors to this box: the whole area until a plan lands,
        // then the slice the plan chose.
        Box(Modifier.matchParentSize()) {
            // Read here so a new plan recomposes only this anchor.
            val planned = slice.value
            Box(
                (if (planned == null) Modifier.matchParentSize() else Modifier
                    .fillMaxWidth()
                    .offset { IntOffset(0, planned.top.roundToInt()) }
                    .height(with(density) { planned.height.toDp() }))
                    .onGloballyPositioned { anchor.value = it },
            ) {
                // DropdownMenu positions itself against the anchor box that encloses it.
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = close) {
                    // The direction comes from the menu height measured last frame.
                    val upward = anchor.value?.let { a ->
                        opensUpwards(a, menuHeight.intValue + menuGapPx + navBarPx)
                    } ?: false
                    // The onSizeChanged measure is stored for the next plan and the next direction
                    // check. emojiLast receives the upward result.
                    ReactionMenu(
                        pick = reactions,
                        onDone = close,
                        modifier = Modifier.onSizeChanged { menuHeight.intValue = it.height },
                        emojiLast = upward,
                    ) {
                        // Order is fixed: safe actions first, then text selection, then danger
                        // actions last.
                        val effectiveActions = withAttachment(attachmentActions.value, actions)
                        effectiveActions.filter { !it.danger }.forEach { action ->
                            menuItem(close, action)
                        }
                        // Repeats the selectableNow test with values read when this content runs.
                        if (body?.text?.isNotBlank() == true && selectText != null) {
                            DropdownMenuItem(
                                text = { AppText(selectTextLabel) },
                                onClick = {
                                    close()
                                    selectText(body)
                                },
                                leadingIcon = { Icon(selectTextIcon, contentDescription = null) },
                            )
                        }
                        effectiveActions.filter { it.danger }.forEach { action ->
                            menuItem(close, action)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Whether [space] pixels below the bottom of [anchor] would run past the
 * bottom of the root layout.
 */
internal fun opensUpwards(anchor: androidx.compose.ui.layout.LayoutCoordinates, space: Int): Boolean {
    // A detached anchor has no position, so it reports downward.
    if (!anchor.isAttached) return false
    // This is the anchor's bottom edge. For example, an anchor at y 1800 with height 200 and 500
    // px of space reaches 2500, which is more than a root of 2400, so the result is upward.
    val top = anchor.positionInRoot().y + anchor.size.height
    return top + space > anchor.findRootCoordinates().size.height
}

@Composable
private fun menuItem(
    onDismiss: () -> Unit,
    action: MessageAction,
) {
    // Danger actions take the error colour for label and icon. Others use Unspecified, which keeps
    // the default colour.
    val danger = action.danger
    val tint = if (danger) {
        MaterialTheme.colorScheme.error
    } else {
        Color.Unspecified
    }
    DropdownMenuItem(
        text = {
            Column {
                AppText(action.label, color = tint, maxLines = 1)
                // An optional second line in a smaller, muted style.
                action.hint?.let { hint ->
                    AppText(
                        text = hint,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        onClick = {
            onDismiss()
            action.onClick()
        },
        leadingIcon = {
            if (danger) {
                // Only danger icons get an explicit tint; the others keep the item's default icon
                // colour.
                Icon(action.icon, contentDescription = null, tint = tint)
            } else {
                Icon(action.icon, contentDescription = null)
            }
        },
        enabled = action.enabled,
    )
}
