/*
 * Renders the assistant's main settings page. A width-dependent header sits at the top: the hero
 * card and the bento are placed side by side by a two-slot custom layout, or stacked in narrow
 * windows. Below come the name and role cards, the character window and a row that opens the
 * on-screen presence sheet. AssistantMain reads the window width once through BoxWithConstraints
 * and passes the results down as flags, so every block changes layout at the same thresholds.
 * Character editing goes through one shared CharacterDraft. startCharacterEdit decides whether
 * that draft is edited in place inside CharacterWindow or in a separate CharacterSheet, and only
 * one of the two editors is shown at a time.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PictureInPicture
import androidx.compose.material.icons.outlined.TheaterComedy
import androidx.compose.material.icons.outlined.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.TextSkeleton
import com.zenmerex.app.ui.common.CardShape
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.settings.PresencePageSheet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Главная страница ассистента: карточка ([AssistantHero]) и бенто ([AssistantBento]) —
 * в широком окне бок о бок ([CardBesideBento]), в узком одно под другим; ниже имя и
 * роль ([NameAndRole]), окно характера ([CharacterWindow]) и ряд перехода к настройкам
 * помощника на экране ([PresencePageSheet]).
 */
@Composable
fun AssistantMain(
    client: HappierClient,
    a: Assistants.Assistant,
    prefs: AppPrefs,
    controller: ChatController?,
    state: AssistantSettingsState,
    online: Boolean,
    onPage: (AssistantPage) -> Unit,
    /** Жест на аватарке; без него открывается действие «Аватар». */
    onAvatar: (() -> Unit)? = null,
    /** Блоки в конце страницы, под остальным содержимым. */
    below: @Composable ColumnScope.() -> Unit = {},
) {
    // Every piece of dialog state below is remembered with this session id as its key, so
    // switching to another assistant closes any open action, role or character sheet instead of
    // carrying it over.
    val id = a.session.id
    /** Открытое действие над ассистентом — один диалог на все действия. */
    val actionState = remember(id) { mutableStateOf<AssistantAction?>(null) }
    // While an action is set, its sheet is composed. The dismiss callback sets the action back to
    // null, which removes the sheet on the next recomposition. Setting a different action replaces
    // the open one, because there is only one slot.
    actionState.value?.let { AssistantActionSheet(client, a, it) { actionState.value = null } }
    /** Открыт ли редактор роли. */
    val roleDialog = remember(id) { mutableStateOf(false) }
    // The role editor is shown from its own boolean flag, separate from the action slot. An action
    // sheet and the role sheet could therefore be composed at the same moment.
    if (roleDialog.value) AssistantRoleSheet(client, a) { roleDialog.value = false }
    val draft = state.draft
    // The current assistant is assigned on every recomposition, so the shared draft always refers
    // to the assistant that is shown now.
    draft.assistant = a
    /** Редактор характера в отдельном окне — для узкого окна, где правка на месте не помещается. */
    val editOpen = remember(id) { mutableStateOf(false) }
    // Closing the sheet also calls draft.cancel, so dismissing the narrow-window editor discards
    // the edit rather than leaving a draft that would later surface inline.
    if (editOpen.value) CharacterSheet(a, draft) { editOpen.value = false; draft.cancel() }
    /** Куда докручивать страницу при правке характера на месте. */
    val carryOn = remember { BringIntoViewRequester() }
    // This scope runs bringIntoView, which suspends and so cannot be called directly from click
    // handlers.
    val scope = rememberCoroutineScope()
    // fillMaxWidth means maxWidth here is the width available to the page, and all three
    // thresholds are compared against it.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // At exactly 820dp or more the hero and bento share one row. Below that width they stack.
        val sideBySide = maxWidth >= SIDE_BY_SIDE
        /** Правка характера прямо в [CharacterWindow] — только в достаточно широком окне;
         *  держим ровно один вид редактора. */
        val inline = maxWidth >= INLINE_EDIT
        // The character comes from state and may be null while unread or when the section is
        // missing. It is captured here so that the effects and click handlers below use the same
        // value.
        val character = state.character
        // Moves an open edit between the two editors when the width crosses INLINE_EDIT. For
        // example, shrinking from 600dp to 500dp while draft text exists opens the sheet with that
        // same draft. Widening again closes the sheet, and the text then appears in the inline
        // field.
        LaunchedEffect(inline) {
            if (inline) editOpen.value = false
            else if (draft.text != null) editOpen.value = true
        }
        // Просили править характер — начинаем правку, как только он прочитан.
        LaunchedEffect(character, state.askCharacter) {
            // Reruns whenever the character or the request flag changes. A request made before the
            // character has loaded therefore waits until the character arrives.
            if (state.askCharacter && character != null) {
                // The flag is cleared before the edit starts, so the request is served only once
                // even though the effect keys keep changing afterwards.
                state.askCharacter = false
                startCharacterEdit(character, draft, inline, scope, carryOn) { editOpen.value = true }
            }
        }

        // The bento is built as a lambda so that the same content can go into either layout branch
        // below.
        val bento: @Composable () -> Unit = {
            AssistantBento(
                client, a, prefs, controller, state, onPage,
                onAvatar = onAvatar ?: { actionState.value = AssistantAction.Avatar },
                onCharacter = {
                    // При правке на месте или без прочитанного характера — просто
                    // докручиваем до окна характера.
                    if (inline || character == null) scope.launch { carryOn.bringIntoView() }
                    else startCharacterEdit(character, draft, inline, scope, carryOn) { editOpen.value = true }
                },
            )
        }
        // The column order is fixed: header, name and role, character window, presence row, then
        // the caller's extra blocks.
        Column(Modifier.fillMaxWidth()) {
            // In the stacked branch the hero is placed directly above the bento at its natural
            // size.
            if (sideBySide) CardBesideBento({ AssistantHero(client, a, prefs, null) }, bento)
            else { AssistantHero(client, a, prefs, null); bento() }
            // Имя и роль — в одну строку только от [NAME_ROLE_MIN], иначе одно под другим.
            NameAndRole(
                a,
                vertical = this@BoxWithConstraints.maxWidth < NAME_ROLE_MIN,
                onName = { actionState.value = AssistantAction.Rename },
                onRole = { roleDialog.value = true },
            )
            // При правке на месте окно характера чуть выше.
            val characterHeight = Dp(if (inline) 360f else 330f)
            // The bring-into-view requester is attached to this window, which is why every "scroll
            // to character" path above lands here.
            CharacterWindow(
                client, a, state, online, draft,
                inline = inline,
                height = characterHeight,
                onEdit = { startCharacterEdit(character, draft, inline, scope, carryOn) { editOpen.value = true } },
                modifier = Modifier.bringIntoViewRequester(carryOn),
            )
            // Ряд перехода к настройкам помощника на экране.
            val presenceOpen = remember { mutableStateOf(false) }
            // The presence flag is remembered without the session id as a key, unlike the other
            // flags, so it survives a change of assistant.
            Group {
                NavRow(
                    title = "Помощник на экране",
                    subtitle = "Форма, размер, фон и эффекты",
                    icon = Icons.Outlined.PictureInPicture,
                    hue = Hue.Pink,
                    onClick = { presenceOpen.value = true },
                )
            }
            // The sheet is shown while the flag is set, and its dismiss callback clears the flag.
            if (presenceOpen.value) PresencePageSheet(client, prefs) { presenceOpen.value = false }
            // The caller's blocks run inside this Column's scope, so they stack under the presence
            // row.
            below()
        }
    }
}

/**
 * Открыть правку характера: в широком окне — на месте, с докруткой до [CharacterWindow],
 * в узком — в отдельном окне.
 */
private fun startCharacterEdit(
    text: String?,
    draft: CharacterDraft,
    inline: Boolean,
    scope: CoroutineScope,
    carryOn: BringIntoViewRequester,
    openSheet: () -> Unit,
) {
    // A null character means either not read yet or no section in the file. In both cases neither
    // editor opens.
    if (text == null) return          // ещё не прочитан или нечитаем — редактировать нечего
    // A new draft is started only when none is in progress, so repeated taps do not overwrite text
    // the user has already typed.
    if (draft.text == null) draft.start(text)
    // Inline mode only scrolls the page, because the window switches to its text field once draft
    // text exists. Narrow mode delegates to the caller's callback, which opens the sheet.
    if (inline) scope.launch { carryOn.bringIntoView() } else openSheet()
}

/** Карточка ассистента и бенто бок о бок. */
@Composable
private fun CardBesideBento(
    card: @Composable () -> Unit,
    bento: @Composable () -> Unit,
) {
    // A Layout with two content slots gives the card and the bento separate measurable lists.
    // Wrapping the card in a Box that passes on minimum constraints makes it fill the fixed width
    // exactly. The Column lets bento content with several children stack inside one slot.
    androidx.compose.ui.layout.Layout(
        contents = listOf<@Composable () -> Unit>(
            { Box(propagateMinConstraints = true) { card() } },
            { Column { bento() } },
        ),
        // Карточка и бенто делят ширину поровну; бенто не ниже карточки.
        measurePolicy = { (cardMeasurables, bentoMeasurables), constraints ->
            val cardWidth = constraints.maxWidth / 2
            val bentoWidth = constraints.maxWidth - cardWidth
            val cards = cardMeasurables.map { it.measure(Constraints.fixedWidth(cardWidth)) }
            val cardHeight = cards.maxOfOrNull { it.height } ?: 0
            val bentos = bentoMeasurables.map {
                // Giving the bento a minimum height equal to the card's height makes it stretch at
                // least as tall as the card. For example, a card 400px tall with bento content of
                // 300px measures the bento at 400px. The row height is the larger of the two
                // heights.
                it.measure(Constraints(minWidth = bentoWidth, maxWidth = bentoWidth, minHeight = cardHeight))
            }
            val height = maxOf(cardHeight, bentos.maxOfOrNull { it.height } ?: 0)
            layout(constraints.maxWidth, height) {
                // The card takes the left half starting at x = 0. With an odd width such as
                // 1001px, the card gets 500px and the bento gets the remaining 501px.
                cards.forEach { it.place(0, 0) }
                // The bento starts exactly where the card ends, so there is no gap between them
                // and the full width is used.
                bentos.forEach { it.place(cardWidth, 0) }
            }
        },
    )
}

/**
 * «Имя» и «Роль» — каждое в своей карточке; нажатие открывает свой редактор.
 */
@Composable
private fun NameAndRole(
    assistant: Assistants.Assistant,
    vertical: Boolean,
    onName: () -> Unit,
    onRole: () -> Unit,
) {
    // С крупным шрифтом карточки тоже встают одна под другой.
    val largeText = LocalDensity.current.fontScale >= 1.3f
    // Both cards are lambdas that take a Modifier, so the row and the column branches can give
    // them different sizing without duplicating the card code.
    val name: @Composable (Modifier) -> Unit = { m ->
        ValueCard("Имя", assistant.name, Icons.Outlined.Badge, Hue.Blue, m, onName)
    }
    val role: @Composable (Modifier) -> Unit = { m ->
        ValueCard("Роль", assistant.role ?: "Не задана", Icons.Outlined.Work, Hue.Violet, m,
            onRole, quiet = assistant.role == null)
    }
    // The cards share a row only when the page is wide enough and the font scale is below 1.3. At
    // 1.3 or more they stack even on a wide window.
    if (!vertical && !largeText) {
        // Поровну по ширине и вровень по высоте.
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The Row's minimum intrinsic height combined with fillMaxHeight makes both cards as
            // tall as the taller one, while the equal weights split the width evenly after the
            // 14dp gap.
            name(Modifier.weight(1f).fillMaxHeight())
            role(Modifier.weight(1f).fillMaxHeight())
        }
    } else {
        // In the stacked branch each card is full width, and the 10dp top padding inside ValueCard
        // provides the spacing between them.
        Column(Modifier.fillMaxWidth()) {
            name(Modifier.fillMaxWidth())
            role(Modifier.fillMaxWidth())
        }
    }
}

/**
 * Одно значение в карточке: сверху подпись с карандашом, ниже крупно само значение.
 */
@Composable
private fun ValueCard(
    label: String,
    value: String,
    icon: ImageVector,
    hue: Hue,
    modifier: Modifier,
    onClick: () -> Unit,
    /** Значения нет — оно показано приглушённым тоном. */
    quiet: Boolean = false,
) = CardSurface(
    modifier.padding(top = 10.dp),
    onClick = onClick,
) {
    // The whole card surface is clickable through CardSurface's onClick. The pencil icon is only a
    // visual hint.
    Column(Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(icon, hue, size = 30.dp)
            Spacer(Modifier.width(10.dp))
            // The label takes the remaining width and is cut to one line with an ellipsis, so the
            // pencil icon always stays visible at the end of the row.
            AppText(
                label,
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall.copy(fontSize = 15.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Карандаш подсказывает, что карточку можно нажать.
            Icon(Icons.Outlined.Edit, contentDescription = "Изменить: ${label.lowercase()}",
                modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.outline)
        }
        // The value is limited to two lines with an ellipsis. A missing role shows "Не задана" in
        // the variant colour instead of the main one.
        AppText(
            value,
            Modifier.padding(top = 8.dp),
            color = if (quiet) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge.copy(fontSize = 22.sp, lineHeight = 28.sp),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Порог ширины для правки характера прямо на странице. */
private val INLINE_EDIT = 560.dp

/** Порог ширины, с которого карточка и бенто стоят бок о бок. */
private val SIDE_BY_SIDE = 820.dp

/** Порог ширины, с которого «Имя» и «Роль» стоят в одну строку. */
private val NAME_ROLE_MIN = 340.dp

/**
 * Shows the assistant's character text in a fixed-height card. The `when` picks the first matching
 * state in this order: offline, loading, read failure, missing section, inline editing, empty,
 * then read-only text. Below the text area it adds either the edit controls or a saved notice with
 * an optional restart button.
 */
@Composable
private fun CharacterWindow(
    client: HappierClient,
    assistant: Assistants.Assistant,
    state: AssistantSettingsState,
    online: Boolean,
    draft: CharacterDraft,
    inline: Boolean,
    height: Dp,
    onEdit: () -> Unit,
    modifier: Modifier,
) {
    // The machines list is collected only to name the host in the offline message.
    val machines by client.machines.collectAsState()
    val file = state.characterFile
    val character = state.character
    // Editing requires inline mode. In a narrow window a draft may exist while the sheet edits it,
    // and this card keeps showing the read-only view.
    val editing = inline && draft.text != null
    // The restart action comes from a composition local and may be absent. When it is, the saved
    // notice shows no button.
    val onRestart = LocalAssistantRestart.current
    CardSurface(
        modifier.fillMaxWidth().padding(top = 10.dp).height(height)
            .then(if (editing) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, CardShape)
                  else Modifier),
    ) {
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 14.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        IconTile(Icons.Outlined.TheaterComedy, Hue.Violet, size = 32.dp)
        Spacer(Modifier.width(12.dp))
        AppText(
            "Характер",
            Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 19.sp),
        )
        // The header button appears only when there is something to change. For an empty character
        // the body shows its own "Написать характер" button instead, so there are never two edit
        // buttons at once.
        if (online && !editing && !character.isNullOrBlank()) {
            PillButton("Изменить", onEdit, kind = ButtonKind.Secondary, size = ButtonSize.Small,
                leadingIcon = Icons.Outlined.Edit)
        }
      }
      // The body gets weight 1, so it takes whatever height of the fixed card is left after the
      // header and any footer.
      Box(Modifier.weight(1f).fillMaxWidth().padding(top = 10.dp)) {
      when {
        !online -> {
            // The host name is taken first from the live machines map by machine id, then from the
            // session. If both are missing, the message falls back to a generic wording.
            val host = machines[assistant.session.machineId]?.host ?: assistant.session.host
            Quiet(Icons.Outlined.CloudOff,
                "Характер появится, когда ${host?.let { "«$it»" } ?: "компьютер ассистента"} будет на связи.")
        }
        // A null file means the read has not finished yet, so a skeleton is shown.
        file == null -> TextSkeleton("Характер загружается")
        // The failure branch is checked before the character, so a failed read never reaches the
        // edit or empty states.
        file.isFailure -> Column(Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally) {
            AppText("Компьютер не ответил — характер не прочитался.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = quietStyle(), textAlign = TextAlign.Center)
            // Retry only increments state.characterRound by one. Re-reading the file is left to
            // whatever observes that counter.
            PillButton("Повторить",
                { state.characterRound = state.characterRound + 1 },
                modifier = Modifier.padding(top = 10.dp),
                kind = ButtonKind.Secondary, size = ButtonSize.Small)
        }
        // Нет раздела — редактировать нечего.
        character == null -> Quiet(null,
            "В инструкциях ассистента нет раздела «Кто ты» — их писали вручную. Поправьте файл CLAUDE.md в «Папке».")
        // Every keystroke also clears draft.error, so an old save error disappears as soon as the
        // user changes the text.
        editing -> {
            AppTextField(
                draft.text.orEmpty(),
                { draft.text = it; draft.error = null },
                Modifier.fillMaxSize(),
                placeholder = {
                    AppText("Кто ${assistant.name}, чем помогает, как говорит")
                },
            )
        }
        // At this point the character is non-null but may be blank. Blank or whitespace-only text
        // counts as empty.
        character.isNullOrBlank() -> Column(
            Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AppText("Пока пусто", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge)
            PillButton("Написать характер", onEdit, leadingIcon = Icons.Outlined.Edit,
                modifier = Modifier.padding(top = 12.dp))
        }
        else -> FadingText(character)
      }
      }
      // Edit controls replace the saved notice while editing, so the two footers never appear
      // together.
      if (editing) {
        draft.error?.let {
            AppText(it, Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall)
        }
        // Счётчик знаков и свои «Отмена»/«Сохранить».
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // String.length counts UTF-16 code units, so a character outside the Basic
            // Multilingual Plane, such as many emoji, adds two to this count.
            val length = draft.text.orEmpty().length
            AppText("$length ${ruPlural(length, "знак", "знака", "знаков")}",
                Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = quietStyle())
            // Cancel is disabled while a save is running, so the draft cannot be dropped in the
            // middle of a save.
            PillButton("Отмена", { draft.cancel() }, kind = ButtonKind.Secondary,
                size = ButtonSize.Small, enabled = !draft.busy)
            // Save needs both a changed draft and no save in progress. Unchanged text cannot be
            // saved, and a second save cannot start while one is running.
            PillButton("Сохранить", { draft.save() },
                size = ButtonSize.Small, enabled = !draft.busy && draft.changed)
        }
      } else if (draft.saved) {
        // Новый характер вступает в силу со следующего запуска ассистента.
        Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The notice appears when draft.saved is set and no edit is open.
            AppText("Сохранено. ${assistant.name} узнает новый характер со следующего запуска.",
                Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = quietStyle())
            // Перезапуск доступен только там, где он предоставлен.
            onRestart?.let {
                // The button simply calls the provided restart callback.
                PillButton("Перезапуск…", it, modifier = Modifier.padding(start = 8.dp),
                    kind = ButtonKind.Secondary, size = ButtonSize.Small)
            }
        }
      }
    }
    }
}

/**
 * This is declared as a BoxScope extension so it can centre itself inside the body Box of
 * CharacterWindow. The icon is optional.
 */
@Composable
private fun BoxScope.Quiet(icon: ImageVector?, text: String) {
    Column(Modifier.align(Alignment.Center).padding(horizontal = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        if (icon != null) Icon(icon, null, Modifier.size(28.dp).padding(bottom = 6.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
        AppText(text, color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = quietStyle(), textAlign = TextAlign.Center)
    }
}

/**
 * Прокручиваемый текст характера с затуханием нижнего края, пока ниже есть куда
 * прокрутить.
 */
@Composable
private fun FadingText(text: String) {
    // The scroll state is shared between the text's scroll modifier, the fade check and the
    // scrollbar.
    val scroll = rememberScrollState()
    Box(Modifier.fillMaxSize()) {
        // Текст можно выделить и скопировать.
        SelectionContainer(
            Modifier.fillMaxSize()
                // Отдельный слой нужен, чтобы DstIn гасил только сам текст.
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // The text is drawn first and the gradient is then blended over it with DstIn.
                    // Opaque black keeps the text and transparent erases it, so the fade removes
                    // only the text pixels from the offscreen layer.
                    drawContent()
                    // Затухание только у края, за которым есть куда прокрутить.
                    if (scroll.canScrollForward) {
                        // The fade band is 48dp in pixels. At density 2 it is 96px, so in a 500px
                        // viewport the fade covers y = 404 to 500.
                        val fade = 48.dp.toPx()
                        // drawWithContent comes before verticalScroll in the chain, so size here
                        // is the visible viewport and not the full text height, which keeps the
                        // band at the visible bottom edge. Because canScrollForward is read during
                        // drawing, the band is dropped once the user reaches the end.
                        drawRect(
                            brush = Brush.verticalGradient(
                                0f to Color.Black,
                                1f to Color.Transparent,
                                startY = size.height - fade,
                                endY = size.height,
                            ),
                            topLeft = Offset(0f, size.height - fade),
                            size = Size(size.width, fade),
                            blendMode = BlendMode.DstIn,
                        )
                    }
                }
                .verticalScroll(scroll),
        ) {
            // SelectionContainer lets the user select and copy the text. Scrolling still works
            // during selection because the scroll modifier is inside the same chain.
            AppText(text, color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge)
        }
        // The scrollbar sits outside the faded layer, so DstIn does not dim it. It reads the same
        // scroll state as the text.
        VerticalScrollbarFor(scroll, Modifier.align(Alignment.CenterEnd))
    }
}
