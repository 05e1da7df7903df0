/*
 * Keeps the in-chat find panel's state and passes every query to the engine trimmed, while the box
 * keeps the raw text. The usual flow is that start opens the panel, type rewrites the text and
 * queries, show pins one hit and folds the list, and close resets everything. openAt skips the
 * typing and opens straight at a known hit. marked hands out highlight terms only while the
 * engine's results match what the box shows.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.core.search.SearchWords

/**
 * 聊天内查找的 UI 状态：面板开关 [open]、框里的原文 [text]、
 * 当前停着的命中 [current]，以及结果列表是否摊开 [listShown]。
 * 查询本身交给 [engine]。
 */
class ChatSearchUi(val engine: ChatSearch) {
    /** 面板是否开着。 */
    var open: Boolean by mutableStateOf(false)
        private set

    /** 面板里的原文（框里就是它）。 */
    var text: String by mutableStateOf("")
        private set

    /**
     * Publicly settable, unlike the others, so the UI can fold or unfold the list directly.
     */
    var listShown: Boolean by mutableStateOf(true)

    /** 当前停着的命中。 */
    var current: ChatSearch.Hit? by mutableStateOf(null)
        private set

    /** 打开面板，摊开结果列表并清掉当前命中。 */
    fun start() {
        open = true
        listShown = true
        current = null
    }

    /** 改写查询：清掉当前命中，把去掉首尾空白的查询交给引擎。 */
    fun type(q: String) {
        text = q
        listShown = true
        current = null
        // Example: typing "  cat " keeps "  cat " in text but queries "cat".
        engine.query(q.trim())
    }

    /** 带着查询打开面板，并定位到 [hit] 这一处。 */
    fun openAt(query: String, hit: ChatSearch.Hit) {
        text = query
        engine.query(query.trim())
        open = true
        // The hit is pinned as given, without checking it against the new query's results.
        show(hit)
    }

    /** 停到 [hit] 这一处并收起结果列表。 */
    fun show(hit: ChatSearch.Hit) {
        current = hit
        listShown = false
    }

    /** 合上面板；[stop] 为 true 时一并关掉引擎。 */
    fun close(stop: Boolean = true) {
        open = false
        current = null
        text = ""
        listShown = true
        // With stop = false the panel state is reset but the engine stays open.
        if (stop) engine.close()
    }

    /**
     * 气泡上该高亮的词：只有面板开着、停在某处命中、且查询与框里文字一致时才给，
     * 否则为 null。
     */
    fun marked(state: ChatSearch.State): List<SearchWords.Term>? {
        // Example: text "cat " matches state.query "cat" after trimming; if the state still holds
        // "ca" from an older query, null is returned.
        current?.takeIf { open && state.query == text.trim() } ?: return null
        // An empty term list becomes null, so callers treat no terms and no highlighting alike.
        return SearchWords.terms(state.query)?.takeIf(List<SearchWords.Term>::isNotEmpty)
    }
}
