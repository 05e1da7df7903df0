/*
 * Shows a sheet that edits a local copy of a movie filter and hands the result back only when the
 * bottom button is pressed. MovieFilterSheet seeds its state from the incoming filter and rebuilds
 * a draft MovieFilter on every recomposition. It asks the count callback for the number of matches
 * in the background after a short pause, and enables the button only when the year fields are
 * valid and the count is not zero. NamesPicker edits the list of chosen names and fetches
 * suggestions through the suggest callback in the same delayed way. MovieRole.icon supplies the
 * role icon shown on the chips and in the suggestion rows.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Reviews
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.MovieFilter
import com.zenmerex.app.core.movies.MovieForm
import com.zenmerex.app.core.movies.MovieGenre
import com.zenmerex.app.core.movies.MovieName
import com.zenmerex.app.core.movies.MovieRole
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SegmentedControl
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.people.PersonAvatar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Позиции шкалы оценки критиков: null = без ограничения. */
private val CRITICS = listOf<Int?>(null, 60, 70, 80, 90)

/**
 * Панель фильтров библиотеки фильмов. Черновик фильтра применяется кнопкой внизу.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MovieFilterSheet(
    filter: MovieFilter,
    count: (MovieFilter) -> Int?,
    onApply: (MovieFilter) -> Unit,
    onDismiss: () -> Unit,
    suggest: (query: String, selected: List<MovieName>) -> List<MovieName> = { _, _ -> emptyList() },
) {
    // State is seeded through remember with no key, so if the caller passes a different filter
    // while the sheet is open, the fields keep their earlier values.
    var form by remember { mutableStateOf(filter.form) }
    var genres by remember { mutableStateOf(filter.genres) }
    var yearFrom by remember {
        // Years are kept as text so that a half-typed year can exist; a null bound becomes an
        // empty field.
        mutableStateOf(filter.yearFrom?.toString() ?: "")
    }
    var yearTo by remember {
        mutableStateOf(filter.yearTo?.toString() ?: "")
    }
    var names by remember { mutableStateOf(filter.names) }
    var criticsFrom by remember { mutableStateOf(filter.criticsFrom) }
    var onlyUnseen by remember { mutableStateOf(filter.onlyUnseen) }

    // Accepts only whole numbers in 1870..2200: "1869" and "2300" give null, "1999" gives 1999,
    // and an empty string gives null.
    fun parseYear(s: String): Int? = s.trim().toIntOrNull()?.takeIf { it in 1870..2200 }
    // Flagged only once four digits are typed: "1850" is an error, while "185" is not an error and
    // is caught by partialYear instead. An empty field is neither.
    val yearFromError = yearFrom.length == 4 && parseYear(yearFrom) == null
    val yearToError = yearTo.length == 4 && parseYear(yearTo) == null
    // Неполный год (1–3 цифры) ещё не граница — применять нельзя, пока год не введён целиком.
    val partialYear = yearFrom.length in 1..3 || yearTo.length in 1..3
    // These are null for empty, partial or out-of-range text, so the draft leaves that bound open;
    // canApply still blocks the error and partial cases.
    val from = parseYear(yearFrom)
    val to = parseYear(yearTo)
    // Example: from 2010 and to 1995 give yearFrom 1995 and yearTo 2010. With only one bound set,
    // it passes through unchanged.
    val draft = MovieFilter(
        // Инвертированный диапазон (от > до) нормализуем.
        yearFrom = if (from != null && to != null) minOf(from, to) else from,
        yearTo = if (from != null && to != null) maxOf(from, to) else to,
        genres = genres, names = names,
        criticsFrom = criticsFrom, onlyUnseen = onlyUnseen, form = form,
    )

    // Счёт идёт фоном с задержкой, чтобы не считать на каждое нажатие.
    val matchCount by produceState<Int?>(null, draft) {
        // produceState is keyed on draft, so each draft change that is not equal to the last one
        // cancels the running block, including its delay, and starts a new one. Setting null first
        // makes the button fall back to its neutral label and stay enabled while the new count is
        // pending.
        value = null
        delay(250)
        // The count callback runs off the main thread; a null result is treated as unknown, the
        // same as pending.
        value = withContext(Dispatchers.Default) { count(draft) }
    }

    // The flag is true whenever the draft differs from the filter the sheet was opened with. A
    // field being typed can change it, for example deleting one digit of an applied year makes
    // that bound null.
    AdaptiveSheet(onDismiss, draft != filter) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText("Фильтры", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                // The button is hidden when the draft equals MovieFilter(). The reset writes each
                // field to a fixed value, and onlyUnseen is set to true rather than cleared.
                if (draft != MovieFilter()) {
                    IconButton(onClick = {
                        form = MovieForm.All
                        genres = emptySet()
                        yearFrom = ""
                        yearTo = ""
                        names = emptyList()
                        criticsFrom = null
                        onlyUnseen = true
                    }) { Icon(Icons.Outlined.Refresh, "Сбросить фильтры") }
                }
            }
            // weight(1f, fill = false) lets the scroll area shrink so the apply button below stays
            // visible, without stretching it when the content is short.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {

        // Что именно показывать.
        SegmentedControl(
            MovieForm.entries.map { it to it.title },
            form,
            Modifier.padding(top = 12.dp),
            44.dp,
            onSelect = { form = it },
        )

        // Genres are a set: no chip means no genre restriction.
        GroupHeading("Жанры", Modifier.padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 8.dp))
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Every genre gets a chip. The handler ignores the value it is given and toggles
            // membership from the current set, so a second tap removes the genre.
            MovieGenre.entries.forEach { genre ->
                val on = genre in genres
                AppChip(
                    selected = on,
                    onSelectedChange = { genres = if (genre in genres) genres - genre else genres + genre },
                    label = { AppText(genre.title) },
                )
            }
        }

        // Диапазон годов; пустое поле — без ограничения.
        Group(
            "Годы выхода",
            modifier = Modifier.padding(top = 12.dp),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only digits are kept, at most four: pasting "19a85x7" yields "1985". The field
                // therefore never holds more than a full year.
                AppTextField(
                    value = yearFrom,
                    onValueChange = { yearFrom = it.filter(Char::isDigit).take(4) },
                    placeholder = { AppText("от") },
                    isError = yearFromError,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
                AppText("—", style = MaterialTheme.typography.titleMedium)
                AppTextField(
                    value = yearTo,
                    onValueChange = { yearTo = it.filter(Char::isDigit).take(4) },
                    placeholder = { AppText("до") },
                    isError = yearToError,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Именные фильтры: выбранные лица и студии.
        Group("Люди и студии") {
            // Name selection is delegated with the current list, a setter, and the caller's
            // suggest function.
            NamesPicker(names, { names = it }, suggest)
        }

        Group {
            // null maps to "Любая"; 70 maps to "от 70%".
            val criticRowOptions = CRITICS.map { c -> Option(c, if (c != null) "от $c%" else "Любая") }
            PickerRow(
                label = "Оценка критиков",
                options = criticRowOptions,
                selected = criticsFrom,
                onSelectedChange = { criticsFrom = it },
                icon = Icons.Outlined.Reviews,
                hue = Hue.Amber,
            )

            RowDivider()

            SwitchRow(
                title = "Только непросмотренные",
                checked = onlyUnseen,
                onCheckedChange = { onlyUnseen = it },
                icon = Icons.Outlined.VisibilityOff,
                hue = Hue.Grey,
            )
            }
            } // конец прокручиваемой части

            // Apply is blocked by a year error, a partial year or a count of exactly 0. A null
            // count, whether pending or unknown, still allows it.
            val canApply = !yearFromError && !yearToError && !partialYear && (matchCount == null || matchCount != 0)
            // The draft is passed up first, then the sheet closes.
            Button(
                onClick = { onApply(draft); onDismiss() },
                enabled = canApply,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 12.dp, bottom = 16.dp)
                    .heightIn(min = 52.dp)
                    .navigationBarsPadding(),
            ) {
                AppText(
                    when (val n = matchCount) {
                        null -> "Показать"
                        0 -> "Таких фильмов нет"
                        else -> "Показать ${films(n)}"
                    },
                )
            }
        }
}

/** Редактор именных фильтров: чипы выбранного (бейдж роли) и ввод с подсказками. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun NamesPicker(
    names: List<MovieName>,
    onNames: (List<MovieName>) -> Unit,
    suggest: (String, List<MovieName>) -> List<MovieName>,
) {
    // The query is local to the picker and is cleared after a suggestion is added.
    var query by remember { mutableStateOf("") }
    // Подбор — фоном с задержкой, как счёт фильмов: не считаем на каждое нажатие.
    val found by produceState(emptyList<MovieName>(), query, names) {
        // A blank query clears the suggestions at once, without waiting or calling suggest.
        if (query.isBlank()) {
            value = emptyList()
        } else {
            delay(120)
            value = withContext(Dispatchers.Default) { suggest(query, names) }
        }
    }
    Column(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The chip row is drawn only when at least one name is chosen.
        if (names.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                // Между выбранными — связка «или».
                names.forEachIndexed { i, n ->
                    AppChip(
                        selected = true,
                        onSelectedChange = { onNames(names - n) },
                        leadingIcon = { Icon(n.role.icon(), null, Modifier.size(18.dp)) },
                        label = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The name is capped at 220 dp and cut with an ellipsis, so one
                                // long title cannot push the other chips out.
                                AppText(
                                    n.name,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    modifier = Modifier.widthIn(max = 220.dp),
                                )
                                // The close icon is only drawn inside the label. The tap is
                                // handled by the chip's onSelectedChange, where names - n removes
                                // the first entry equal to n.
                                Icon(
                                    Icons.Outlined.Close,
                                    "Убрать: ${n.name}",
                                    Modifier.padding(start = 4.dp).size(16.dp),
                                )
                            }
                        },
                    )
                    // The separator goes between chips and not after the last one: for three names
                    // the row reads A или B или C.
                    if (i < names.lastIndex) {
                        AppText("или", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
        // Ввод запроса для подсказок.
        AppTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = { AppText("Имя или название") },
            singleLine = true,
            leadingIcon = {
                Icon(Icons.Outlined.Search, contentDescription = null, Modifier.size(18.dp))
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // Suggestions are listed only while the background search has returned something.
        if (found.isNotEmpty()) {
            Column {
                // Studios show their role icon and other roles show an avatar. A tap appends the
                // entry without checking for duplicates, then clears the query, which empties the
                // list.
                found.forEach { p ->
                    // Для лиц — аватар, для студий — значок роли.
                    ItemRow(p.name, p.role.title,
                        if (p.role == MovieRole.Studio) p.role.icon() else null,
                        { Icon(Icons.Outlined.Add, null) },
                        leadingVisual = if (p.role != MovieRole.Studio)
                            ({ PersonAvatar(p.name, p.name, 36.dp) }) else null,
                        onClick = {
                            onNames(names + p)
                            query = ""
                        })
                }
            }
        }
    }
}

/** Значок роли — сразу виден в выбранном фильтре, с какого бока к картине человек. */
fun MovieRole.icon(): ImageVector = when (this) {
    // The when has no else branch, so it compiles only while these branches cover every MovieRole;
    // a new role needs a branch here.
    MovieRole.Actor -> Icons.Outlined.Person
    MovieRole.Director -> Icons.Outlined.Videocam
    MovieRole.Studio -> Icons.Outlined.Apartment
}
