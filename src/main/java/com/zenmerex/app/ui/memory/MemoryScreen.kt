/*
 * Runs the Memory section as a small navigator driven by one saveable string: empty for the menu,
 * BLOCKS for the shared memory blocks, and MAP plus an optional view for the connectome map.
 * MemoryScreen turns an outside request in ask into a map slot, then clears it. System back and
 * each page's onBack go through backFrom, which returns to the blocks list only from a map whose
 * view is a block key. AnimatedContent picks a forward or backward transition by comparing the old
 * and new slot. MemoryHome draws the menu, with disabled coming-soon rows listed in COMING.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.common.ClearOfBars
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.HeroAction
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.LocalBarInsets
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.UnderBars
import com.zenmerex.app.ui.common.depthTransition
import com.zenmerex.app.ui.shell.Space

/** Экран блоков общей памяти. */
private const val BLOCKS = "blocks"

/** Префикс карты коннектома; после него — начальный вид карты. */
private const val MAP = "map:"

/**
 * onDive goes unchanged to ConnectomePage. ask is both read and cleared here, so its holder must
 * allow writes.
 */
@Composable
fun MemoryScreen(
    client: HappierClient,
    prefs: AppPrefs,
    modifier: Modifier = Modifier,
    onDive: (sessionId: String, messageSeq: Long) -> Unit,
    /** Запрос снаружи: открывает карту с этим видом, после чего сбрасывается. */
    ask: MutableState<String?>? = null,
    /** «Назад» из меню «Память». */
    onBack: (() -> Unit)? = null,
) {
    // Пустая строка — меню, BLOCKS — блоки, MAP + вид — карта.
    var slot by rememberSaveable { mutableStateOf("") }
    // Запрос снаружи: сразу на карту с заданным видом, затем сброс.
    val asked = ask?.value
    // The effect is keyed on the request value. Clearing ask restarts it with null, which does
    // nothing. A later identical request still counts, because the value passed through null
    // first.
    LaunchedEffect(asked) {
        if (asked != null) {
            // For example, a request of "p1" sets the slot to "map:p1".
            slot = MAP + asked
            ask?.value = null
        }
    }
    // Системное «Назад» внутри раздела ведёт к предыдущему подэкрану.
    val current = slot
    // Back is handled here only off the menu. At the menu the handler is disabled, so back falls
    // through to whatever sits outside this screen.
    BackHandler(current.isNotEmpty()) { slot = backFrom(current) }

    Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Example traces: "" to "blocks" and "blocks" to "map:x" animate deeper. Any move to a map
        // slot counts as deeper too. "map:x" to "blocks" and "blocks" to "" animate back.
        AnimatedContent(
            targetState = current,
            transitionSpec = {
                // Вглубь: из меню на подэкран и на любой вид карты; иначе — назад.
                depthTransition(targetState.isNotEmpty() && (initialState.isEmpty() || targetState.startsWith(MAP)))
            },
            label = "memory",
        ) { s ->
        when {
            // Карта коннектома; после `map:` — начальный вид карты.
            s.startsWith(MAP) -> ClearOfBars {
                // An empty view becomes null, so a bare MAP slot opens the map in its default
                // view.
                val view = s.removePrefix(MAP)
                // onBack uses the slot this content was built for, s, so the back target matches
                // the page being shown during the animation.
                ConnectomePage(client, prefs, onBack = { slot = backFrom(s) }, onDive = onDive, initialView = view.ifEmpty { null })
            }
            // onOpenMap puts the id after MAP. backFrom later leads back here when
            // MemoryBlocks.isBlockKey accepts that id.
            s == BLOCKS -> MemoryBlocksPage(client, onBack = { slot = "" }, onOpenMap = { id -> slot = MAP + id })
            // Меню раздела.
            else -> MemoryHome(
                onConnectome = { slot = MAP },
                onBlocks = { slot = BLOCKS },
                onBack = onBack,
            )
        }
        }
    }
}

/** Куда ведёт «Назад» с подэкрана: с карты блока — к блокам, иначе — в меню. */
private fun backFrom(slot: String): String = when {
    // "blocks" does not start with MAP, so it leads to the menu. A map slot whose view passes
    // isBlockKey leads to BLOCKS.
    slot.startsWith(MAP) && MemoryBlocks.isBlockKey(slot.removePrefix(MAP)) -> BLOCKS
    else -> ""
}

/** Меню раздела «Память». */
@Composable
private fun MemoryHome(onConnectome: () -> Unit, onBlocks: () -> Unit, onBack: (() -> Unit)?) {
    // The same scroll state feeds both the Column and the scrollbar, so they stay in step.
    val scroll = rememberScrollState()
    UnderBars(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        head = { PageBar(title = Space.Memory.label, onBack = onBack) },
    ) {
        // The bar insets pad the content and the scrollbar alike, keeping both clear of the page
        // bar and the bottom bar.
        val ui = LocalBarInsets.current
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
                // Content is centred and capped at 760dp wide. The extra 24dp at the bottom sits
                // above the bar inset.
                Column(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .widthIn(max = 760.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(top = ui.top, bottom = 24.dp + ui.bottom)
                        .navigationBarsPadding(),
                ) {
                    HeroAction(
                        title = "Коннектом",
                        caption = "Карта памяти: люди, вещи и события — и связи между ними",
                        icon = Icons.Outlined.Hub,
                        onClick = onConnectome,
                    )
                    Group {
                        NavRow(
                            title = "Общая память",
                            caption = "«Мой коннектом» — один на всех ваших ассистентов",
                            icon = Icons.Outlined.Public,
                            onClick = onBlocks,
                        )
                    }
                    // The order of COMING sets the order of these rows.
                    Group(title = "Скоро") {
                        COMING.forEach {
                            // Each row is disabled and has an empty click handler, so it only
                            // shows the badge.
                            NavRow(it.title, it.sub, it.icon, badge = "Скоро", enabled = false, onClick = {})
                        }
                    }
                    Hint(
                        "Память собирают ваши ассистенты из разговоров с вами. " +
                            "У каждого она своя, а общая — то, что вы сами туда отправили.",
                        Modifier.padding(top = 12.dp),
                    )
                }
            }
            // The scrollbar sits at the Box's end edge, outside the width-capped Column, so it
            // keeps to the screen edge.
            VerticalScrollbarFor(scroll, Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(top = ui.top, bottom = ui.bottom))
        }
    }
}

/** Пункт раздела, который ещё не готов. */
private data class Coming(val title: String, val sub: String, val icon: ImageVector)

private val COMING = listOf(
    Coming("Как это было", "Дневник по месяцам, неделям и дням", Icons.Outlined.AutoStories),
    Coming("В этот день", "Что было неделю, месяц и год назад", Icons.Outlined.Today),
    Coming("Люди, места, вещи", "Всё, что ассистенты знают о каждом", Icons.Outlined.People),
    Coming("Что обо мне знают", "Ваши правила, решения и договорённости", Icons.Outlined.Shield),
)
