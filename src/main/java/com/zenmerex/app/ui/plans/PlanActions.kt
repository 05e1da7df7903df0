/*
 * Two plan-editing helpers: undoTo builds a callback that asks client.plans.updateSoon to restore
 * an earlier item state, using that earlier copy when no current one arrives; DayChoiceSheet lists
 * day options and swaps to a date-picker dialog on request, reporting a date or null through
 * onPick.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.DayPickerDialog
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.OptionSheet
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** Restores [before] over wherever the item currently is. */
fun undoTo(client: HappierClient, before: PlanItem, scope: CoroutineScope): () -> Unit = {
    client.plans.updateSoon(before.id, scope) { current ->
        Notes.placeBack(current ?: before, before)
    }
}

/** Offers today, tomorrow or a picked day, plus an optional no-date choice. */
@Composable
fun DayChoiceSheet(
    title: String,
    today: LocalDate,
    noDate: String? = null, // when set, also offers removing the day
    onDismiss: () -> Unit,
    onPick: (LocalDate?) -> Unit,
) {
    // The flag is remembered state, so choosing the pick option recomposes this function into the
    // dialog branch.
    var picking by remember { mutableStateOf(false) }
    if (picking) {
        DayPickerDialog(
            today,
            { picking = false; onDismiss() },
        ) { onPick(it) }
        // Returning early keeps the option sheet hidden while the dialog is shown.
        return
    }
    OptionSheet(
        title,
        buildList {
            if (noDate != null) add(Option(NO_DATE, noDate))
            // Option values are ISO dates from LocalDate.toString, which the else branch parses
            // back.
            add(Option(today.toString(), "Сегодня", PlanTime.dayWords(today, today.minusDays(7))))
            add(Option(today.plusDays(1).toString(), "Завтра",
                PlanTime.dayWords(today.plusDays(1), today.minusDays(7))))
            add(Option(PICK, "Выбрать день…"))
        },
        "",
        onDismiss,
    ) { v ->
        when (v) {
            PICK -> picking = true
            // Choosing no date or a listed day closes the sheet right after reporting the choice.
            NO_DATE -> { onPick(null); onDismiss() }
            else -> { onPick(LocalDate.parse(v)); onDismiss() }
        }
    }
}

/**
 * These keys must not parse as dates, since every other value goes to LocalDate.parse.
 */
private const val NO_DATE = "none"
private const val PICK = "pick"
