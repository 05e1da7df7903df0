/*
 * Builds the administrator's premium screen: a list of accounts with their premium status, a group
 * of badge categories, and two bottom sheets for editing them. PremiumAdminPage loads both lists
 * from the client in one effect keyed by a refresh counter. The sheets report through their
 * onClose callback whether anything was saved, and a true result bumps that counter so both lists
 * are fetched again. Each sheet holds its own draft state, compares it with the values it opened
 * with to enable saving, and runs its server call in a coroutine while a spinner replaces the
 * button label.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.CompositionLocalProvider

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.premium.Premium
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.BadgePill
import com.zenmerex.app.ui.common.BadgeTile
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.ConfirmRemoveGroup
import com.zenmerex.app.ui.common.DayPickerDialog
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.TileSize
import com.zenmerex.app.ui.people.LocalPersonAvatars
import com.zenmerex.app.ui.people.PersonAvatar

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.launch

/**
 * Premium management for the administrator: the accounts with their premium, and the badge
 * categories. When the server refuses the list, the screen says only the administrator may see it.
 */
@Composable
fun PremiumAdminPage(client: HappierClient) {
    // Null means no list has arrived yet. A failed refresh leaves an earlier list in place, so the
    // old rows stay visible under the error notice.
    var accounts by remember { mutableStateOf<List<Premium.Account>?>(null) }
    // Holds the error text for the notice. It is reset at the start of every fetch, so a retry
    // hides the old message while the request runs.
    var failed by remember { mutableStateOf<String?>(null) }
    // Only its changes matter: incrementing it restarts the fetch effect below, whether from the
    // retry button or from a sheet that saved something.
    var refresh by remember { mutableIntStateOf(0) }
    // Non-null while the grant sheet is open for that account.
    var granting by remember { mutableStateOf<Premium.Account?>(null) }
    // Badge categories, fetched on the same refresh as the accounts. `categoriesKnown` tells
    // whether the last fetch reached the server.
    var categories by remember { mutableStateOf<List<Premium.Category>?>(null) }
    var categoriesKnown by remember { mutableStateOf(false) }
    // The category being edited; `creating` opens the sheet for a new one.
    var editing by remember { mutableStateOf<Premium.Category?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Collected here so the avatar rows below can be given the current avatars through a
    // composition local.
    val avatars by client.avatars.collectAsState()

    // Runs the accounts request first and then the categories request, one after the other on the
    // same key. A failure of one does not stop the other.
    LaunchedEffect(refresh) {
        failed = null
        runCatching { client.premiumAccounts() }
            .onSuccess {
                // A successful call that returns null is read as the server refusing the list,
                // which shows the administrator-only message instead of an empty list.
                if (it == null) failed = "это может только администратор" else accounts = it
            }
            .onFailure { failed = ErrorText.of(it, "нет связи с сервером") }
        // On failure the earlier categories are kept, but categoriesKnown turns false. The grant
        // sheet checks the list before that flag, so a stale list still shows the full picker.
        runCatching { client.badgeCategories() }
            .onSuccess { categories = it; categoriesKnown = true }
            .onFailure { categoriesKnown = false }
    }

    // Keyed on the list value, so this runs again each time a new accounts list arrives, passing
    // all shown ids. Any error is swallowed by runCatching and changes nothing on screen.
    LaunchedEffect(accounts) {
        val shown = accounts ?: return@LaunchedEffect
        runCatching { client.noteGone(shown.map { it.id }) }
    }

    // The retry action only increments refresh; the effect above then repeats both requests.
    if (failed != null) Notice(
        "Список не загрузился: ${failed}",
        error = true,
        actionLabel = "Повторить",
        onAction = { refresh++ },
    )

    // The whole categories group stays hidden until the categories request has succeeded at least
    // once.
    categories?.let { current ->
        Group(
            "Категории",
            "Значок категории — у имени человека. Категорию, которая у кого-то есть, удалить нельзя.",
        ) {
            current.forEachIndexed { index, category ->
                if (index > 0) RowDivider(true)
                NavRow(
                    title = category.label,
                    description = peopleWords(category.people),
                    accessory = { BadgeTile(category.color) },
                    onClick = { editing = category },
                )
            }
            // A divider is drawn before the add row only when category rows sit above it, so an
            // empty list shows the add row alone.
            if (current.isNotEmpty()) RowDivider(true)
            ActionRow(
                title = "Новая категория",
                icon = Icons.Outlined.Add,
                onClick = { creating = true },
            )
        }
    }

    when {
        // Shows the spinner only while loading without an error. If the first load fails, accounts
        // stays null and only the notice is shown.
        accounts == null && failed == null -> Group { CircularProgressIndicator(Modifier.padding(16.dp)) }
        // An empty list says so instead of showing nothing.
        accounts != null && accounts!!.isEmpty() -> Group { ItemRow("Пока никого нет") }
        // The non-null assertions are needed because accounts is a delegated state property, which
        // Kotlin cannot smart-cast.
        accounts != null -> {
            // A single timestamp read per composition is shared by every row's status, so all rows
            // are judged against the same moment.
            val nowMillis = System.currentTimeMillis()
            CompositionLocalProvider(LocalPersonAvatars provides avatars) {
                Group(title = "Люди · ${accounts!!.size}") {
                    accounts!!.forEachIndexed { index, account ->
                        if (index > 0) RowDivider(true)
                        NavRow(
                            title = account.name,
                            description = accountLine(account),
                            status = premiumStatus(account, nowMillis),
                            accessory = { PersonAvatar(name = account.name, id = account.id, size = TileSize) },
                            onClick = { granting = account },
                        )
                    }
                }
            }
        }
    }

    // The sheet gets categoriesKnown along with the list so it can choose between a full picker, a
    // single switch and a notice.
    granting?.let {
        PremiumGrantSheet(
            client = client,
            account = it,
            categories = categories,
            categoriesKnown = categoriesKnown,
            onClose = { changed ->
                granting = null
                if (changed) refresh++
            },
        )
    }

    // Creating and editing use the same sheet. Passing null for editing makes it save a new
    // category and hides the delete controls.
    if (creating) {
        BadgeCategorySheet(
            client = client,
            editing = null,
            onClose = { changed ->
                creating = false
                if (changed) refresh++
            },
        )
    }

    editing?.let {
        BadgeCategorySheet(
            client = client,
            editing = it,
            onClose = { changed ->
                editing = null
                if (changed) refresh++
            },
        )
    }
}

/** How many people have a category, in words. */
private fun peopleWords(count: Int): String {
    // For zero this returns a fixed phrase instead of building "у 0 …".
    if (count == 0) return "ни у кого"
    // The count picks one of three word forms through ruPlural, the helper used for Russian plural
    // forms.
    val word = ruPlural(count, "человека", "человек", "человек")
    return "у $count $word"
}

/**
 * A category, made or edited: its name and the colour of its badge. A category that somebody
 * has cannot be deleted, and the reserved first-tester category offers no delete at all.
 */
@Composable
private fun BadgeCategorySheet(
    client: HappierClient,
    editing: Premium.Category?,
    onClose: (Boolean) -> Unit,
) {
    // The scope belongs to this sheet's composition, so a save still running when the sheet leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(editing?.label ?: "") }
    // A new category starts with the "red" key selected. The unchanged check compares against the
    // same default.
    var color by remember { mutableStateOf(editing?.color ?: "red") }
    var working by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    var confirmingRemoval by remember { mutableStateOf(false) }

    // Runs a server call; on success the sheet closes and reports a change.
    fun run(block: suspend () -> Unit) {
        // working is set before launching, which disables the save button and the delete row while
        // the call runs.
        working = true
        problem = null
        // onClose(true) is reached only if block returns normally. Any exception keeps the sheet
        // open with the error text, and finally clears working in both cases.
        scope.launch {
            try {
                block()
                onClose(true)
            } catch (e: Exception) {
                problem = ErrorText.of(e, "нет связи с сервером")
            } finally {
                working = false
            }
        }
    }

    // The name as it will be saved: trimmed, inner whitespace collapsed.
    val clean = name.trim().replace(Regex("\\s+"), " ")
    // For a new category the baseline is an empty name and "red". Such a sheet counts as unchanged
    // until the name or colour changes, so dismissing it asks for nothing.
    val unchanged = clean == (editing?.label ?: "") && color == (editing?.color ?: "red")
    // Saving needs a cleaned name of 1 to 24 characters that differs from the start values. For
    // example, "  Друзья   семьи " cleans to "Друзья семьи", which is 12 characters and can be
    // saved.
    val canSave = !working && clean.isNotEmpty() && clean.length <= 24 && !unchanged

    // guarded is passed as true whenever the draft differs from the starting values.
    AdaptiveSheet(onDismiss = { onClose(false) }, guarded = !unchanged) {
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText(
                text = if (editing == null) "Новая категория" else "Категория",
                modifier = Modifier.padding(horizontal = 4.dp),
                style = MaterialTheme.typography.titleLarge,
            )

            // The field cuts input to 24 characters as it is typed. The cleaned value used for
            // saving can only be that long or shorter.
            AppTextField(
                value = name,
                onValueChange = { name = it.take(24) },
                modifier = Modifier.fillMaxWidth(),
                label = { AppText("Название") },
                placeholder = { AppText("Максимум 24 знака") },
                singleLine = true,
            )

            Group("Цвет") {
                // Each COLORS entry is taken apart into its key, which is stored and sent, and the
                // name shown on the row.
                Premium.COLORS.forEachIndexed { index, (key, colorName) ->
                    if (index > 0) RowDivider()
                    // The pill previews the badge with the name being typed, or with the colour's
                    // own name while the field is empty.
                    ChoiceRow(
                        title = colorName,
                        selected = color == key,
                        accessory = { BadgePill(clean.ifEmpty { colorName }, key) },
                        onClick = { color = key },
                    )
                }
            }

            // The delete controls appear only when editing an existing category.
            if (editing != null) {
                // While the confirmation is showing it takes the place of the delete row.
                // Confirming goes through run, so a successful delete closes the sheet with a
                // change reported.
                if (confirmingRemoval) {
                    ConfirmRemoveGroup(
                        action = "Удалить категорию «${editing.label}»",
                        onConfirm = {
                            confirmingRemoval = false
                            run { client.deleteBadgeCategory(editing.id) }
                        },
                        onKeep = { confirmingRemoval = false },
                        note = "Удалить категорию?",
                    )
                } else if (editing.id != "first-tester") {
                    // The explanation appears only when the category is held by people, and in
                    // that case the delete row below is disabled.
                    val description = if (editing.people > 0) {
                        "Она есть ${peopleWords(editing.people)} — " +
                            "сначала дайте им другую."
                    } else {
                        null
                    }
                    // The "first-tester" id never reaches this group, so that category cannot be
                    // deleted from here.
                    Group(description = description) {
                        ActionRow(
                            title = "Удалить категорию",
                            icon = Icons.Outlined.Delete,
                            destructive = true,
                            enabled = !working && editing.people == 0,
                            onClick = { confirmingRemoval = true },
                        )
                    }
                }
            }

            // The problem text comes from run and is cleared at the start of every new attempt.
            problem?.let { Notice("Не сохранилось: $it", error = true) }

            // The same call both creates and updates: a null editing id means a new category. It
            // sends the cleaned name, not the raw field text.
            Button(
                onClick = { run { client.saveBadgeCategory(editing?.id, clean, color) } },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = canSave,
            ) {
                // The spinner replaces the label for as long as run's call is in progress.
                if (working) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    AppText(if (editing == null) "Создать" else "Сохранить")
                }
            }
        }
    }
}

/** What the row says underneath the name: handle, badge and assistants. */
private fun accountLine(account: Premium.Account): String? {
    // The assistants part is added only for a positive count. Zero gives null, which listOfNotNull
    // then drops.
    val bots = account.assistants.takeIf { it > 0 }?.let { "$it ${ruPlural(it, "ассистент", "ассистента", "ассистентов")}" }
    // Joins whichever parts are non-null with " · ". If none are, the empty result becomes null.
    return listOfNotNull(account.handle, Premium.badgeLabel(account.state.badge), bots)
        .joinToString(" · ").ifEmpty { null }
}

/**
 * Returns one of three status texts, checked in this order: active premium, then a past
 * revocation, then nothing.
 */
private fun premiumStatus(account: Premium.Account, now: Long): String = when {
    // Active premium with an end time shows the last day computed by Premium.lastDay. Active
    // premium with no end time shows "Навсегда".
    account.state.active(now) ->
        account.state.until?.let { "До ${Premium.lastDay(it, now)}" } ?: "Навсегда"
    // Checked only when premium is not active, so a revoked account that was granted again shows
    // its new term instead.
    account.revokedAt != null -> "Снята"
    else -> "Нет"
}

/**
 * The three choices in the grant sheet. None saves as a revoke; Forever and Until save as a grant,
 * with or without an end time.
 */
internal enum class Term { None, Forever, Until }

/**
 * One person's premium: for how long, and with which badge category.
 */
@Composable
private fun PremiumGrantSheet(
    client: HappierClient,
    account: Premium.Account,
    categories: List<Premium.Category>?,
    categoriesKnown: Boolean,
    onClose: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // now is read again on every recomposition. It serves the active check, the check that the
    // chosen day is still ahead, and the day texts.
    val now = System.currentTimeMillis()

    val hasPremium = account.state.active(now)
    // An account whose premium has expired starts in None, even though its state still holds the
    // old end time.
    val initialTerm = when {
        !hasPremium -> Term.None
        account.state.until == null -> Term.Forever
        else -> Term.Until
    }
    // No premium, no category.
    val initialCategory = if (initialTerm == Term.None) null else account.category
    var term by remember { mutableStateOf(initialTerm) }
    // A draft end time is carried over only when the current premium really is time-limited.
    var until by remember { mutableStateOf(if (initialTerm == Term.Until) account.state.until else null) }
    var category by remember { mutableStateOf(initialCategory) }
    var picking by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }

    // The draft counts as changed unless the term is the same and the parts that matter for that
    // term also match. The end time is compared only for Until and the category only for a term
    // other than None. For example, switching from None to Forever and back to None reads as
    // unchanged.
    val changed = !(term == initialTerm &&
        (term != Term.Until || until == account.state.until) &&
        (term == Term.None || category == initialCategory))

    // An Until term with no day picked uses 0 in place of the missing time, so it cannot be saved.
    // Neither can a day whose end is already past.
    val canSave = changed && !working && (term != Term.Until || (until ?: 0L) > now)

    AdaptiveSheet(onDismiss = { onClose(false) }, guarded = changed) {
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText(
                text = account.name,
                modifier = Modifier.padding(horizontal = 4.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            AppText(
                text = listOfNotNull(account.handle, "в ZenmeRex с ${Premium.day(account.createdAt, now)}")
                    .joinToString(" · "),
                modifier = Modifier.padding(horizontal = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Group("Премиум") {
                // The first-tester default applies only when coming from None with no category, so
                // an existing choice is never overwritten.
                ChoiceRow("Навсегда", selected = term == Term.Forever,
                    onClick = {
                        // Lifetime premium starts with the first-tester badge when none is chosen.
                        if (term == Term.None && category == null) category = "first-tester"
                        term = Term.Forever
                    })
                RowDivider()
                // Tapping only opens the day picker. The term switches to Until once a day is
                // actually picked, so cancelling keeps the previous term.
                ChoiceRow("До дня",
                    description = until?.let { Premium.lastDay(it, now) } ?: "Выбрать день",
                    selected = term == Term.Until,
                    onClick = { picking = true })
                RowDivider()
                // Choosing None keeps the category in the draft, but the save sends a revoke and
                // ignores it.
                ChoiceRow("Без подписки", selected = term == Term.None,
                    onClick = { term = Term.None })
            }

            // The category controls are hidden for None.
            if (term != Term.None) {
                Group {
                    when {
                        // The list is checked before categoriesKnown, so a list from an earlier
                        // fetch still gives the full picker.
                        categories != null -> {
                            // The first option, with a null id, lets the badge be cleared. A
                            // category whose colour key is not found in COLORS gets a null third
                            // argument.
                            val options = listOf(
                                Option<String?>(null, "Без значка"),
                            ) + categories.map { option ->
                                Option<String?>(
                                    option.id,
                                    option.label,
                                    Premium.COLORS.firstOrNull { it.first == option.color }?.second,
                                )
                            }
                            PickerRow("Категория", options, category,
                                description = "Значок у имени в профиле") { category = it }
                        }
                        // Without a category list, only the first-tester badge can be switched.
                        categoriesKnown -> {
                            // This branch is reached only when the last categories call succeeded
                            // but returned null.
                            val first = Premium.badgeLabel("first-tester")
                            SwitchRow("Значок «$first»",
                                description = "У имени в профиле",
                                checked = category == "first-tester",
                                onCheckedChange = {
                                    category = if (it) "first-tester" else null
                                })
                        }
                        else -> ItemRow(
                            "Категория",
                            description = "Список категорий не загрузился — значок останется прежним",
                        )
                    }
                }
            }

            problem?.let { Notice("Не сохранилось: $it", error = true) }

            // working is set before the coroutine starts, so a second tap cannot send another
            // request while one is running.
            Button(
                onClick = {
                    working = true; problem = null
                    scope.launch {
                        runCatching {
                            if (term == Term.None) {
                                client.revokePremium(account.id)
                            } else {
                                // The end time is sent only for Until. Forever sends null, which
                                // also drops any end time still held in the draft.
                                client.grantPremium(account.id, if (term == Term.Until) until else null, category)
                            }
                        }
                            .onSuccess { onClose(true) }
                            .onFailure { problem = ErrorText.of(it, "нет связи с сервером") }
                        // Reset after either outcome. On success the sheet has already asked to
                        // close.
                        working = false
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = canSave,
            ) {
                if (working) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    AppText("Сохранить")
                }
            }
        }
    }

    if (picking) {
        // until is the first moment after the chosen day, so one millisecond earlier falls back
        // inside that day. With no day yet, the picker opens one month ahead of today.
        val initialDate = until
            ?.let { Instant.ofEpochMilli(it - 1).atZone(ZoneId.systemDefault()).toLocalDate() }
            ?: LocalDate.now().plusMonths(1)
        // Picking day D stores midnight at the start of D plus one in the device's time zone.
        // Premium therefore lasts through the whole of D, and reopening the picker shows D again.
        DayPickerDialog(
            initial = initialDate,
            onDismiss = { picking = false },
            onPick = { date ->
                until = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                term = Term.Until
            },
        )
    }
}
