/*
 * Keeps Compose-observable state for a machine's store page and fetches it through
 * MachineConnectors.store, using the trimmed query, the category and a page offset. load fetches
 * the first page into store and cancels any running page requests; loadMore appends later pages to
 * more, starting after the items already shown. Both jobs write the shared loading and error
 * fields. When preview is set, load returns at once and the preview stays on screen.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Состояние страницы магазина; с готовым [preview] ничего не загружается. */
class StoreState(
    private val client: HappierClient,
    private val scope: CoroutineScope,
    val preview: MachineConnectors.Store?,
) {
    var query by mutableStateOf("")
    var category by mutableStateOf<String?>(null)
    /**
     * Starts as preview, so a preview page shows without any request.
     */
    var store by mutableStateOf(preview)
    var more by mutableStateOf(listOf<MachineConnectors.StoreItem>())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /** Поиск — только от двух букв. */
    val asked: String? get() = query.trim().takeIf { it.length >= 2 }

    private var job: Job? = null
    private var moreJob: Job? = null

    fun load(machineId: String, delayMs: Long = 0) {
        if (preview != null) return
        // Cancelling both jobs stops a slower earlier reply, or an append for the old query, from
        // overwriting the new first page.
        job?.cancel()
        moreJob?.cancel()
        job = scope.launch {
            delay(delayMs)
            while (true) {
                loading = true
                val r = runCatching {
                    MachineConnectors.store(client, machineId, asked, category)
                }
                loading = false
                // Cancellation is rethrown, so a newer load ends this loop instead of being shown
                // as an error.
                r.exceptionOrNull()?.let { if (it is CancellationException) throw it }
                if (r.isSuccess) {
                    store = r.getOrNull()
                    // A fresh first page drops the appended items, so the next loadMore offset
                    // restarts from this page's size.
                    more = emptyList()
                    error = null
                }
                r.exceptionOrNull()
                    ?.let { error = ErrorText.of(it, "Магазин не открылся") }
                // Машина ещё наполняет каталог — держим страницу и дожидаемся.
                if (r.getOrNull()?.syncing != true || (r.getOrNull()?.total ?: 0) != 0) return@launch
                // The loop repeats every 5 s only while the reply says syncing with a total of 0;
                // an error, syncing false or any nonzero total ends it.
                delay(5000)
            }
        }
    }

    fun loadMore(machineId: String) {
        // The offset counts every item shown: a first page of 20 plus 20 appended gives 40.
        val offset = (store?.items?.size ?: 0) + more.size
        moreJob = scope.launch {
            loading = true
            val r = runCatching {
                MachineConnectors.store(client, machineId, asked, category, offset = offset)
            }
            r.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            // New items go onto whatever more holds when the reply arrives.
            if (r.isSuccess) more = more + r.getOrNull()!!.items
            r.exceptionOrNull()?.let { error = ErrorText.of(it, "Не получилось") }
            loading = false
        }
    }
}
