/*
 * Keeps messages in memory as an inverted index, mapping each word to the slot ids of the
 * documents containing it, and answers prefix-word queries newest first. put appends a document to
 * a growing slot list, registers it under its group-and-key string and its group, and adds its
 * slot to the posting list of each word. Removal only nulls the slot, so posting and group lists
 * keep stale ids that reads skip. Once enough slots are dead, the index is rebuilt from the live
 * documents. The sorted word array and the newest-first order are caches that writes reset to
 * null.
 */
package com.zenmerex.app.core.search

/**
 * חיפוש טקסט חופשי מקומי בזיכרון, בלי DB ובלי רשת.
 *
 * האינדקס הוא **אינדקס הפוך**: מילה → רשימת מסמכים.
 * שאילתה = חיתוך (AND) של מפות ביטים, מפה אחת לכל מונח, ואז מעבר על המסמכים מהחדש לישן.
 */
class MessageIndex {
    class Doc(
        val group: String, val key: String,
        val alias: String?, val seq: Long, val at: Long,
        val author: String?, val authorName: String?,
        val text: String,
    )

    private companion object {
        // at(42) + מקום(21)
        const val PLACE_BITS = 21
        const val PLACE_MASK = (1L shl PLACE_BITS) - 1
        /**
         * Clamping at to 42 bits keeps the packed key within 63 bits, so it stays non-negative and
         * sorts in plain numeric order.
         */
        const val MAX_AT = (1L shl 42) - 1
    }

    private val docs = ArrayList<Doc?>()
    private val byKey = HashMap<String, Int>()
    private val byGroup = HashMap<String, IntList>()
    private val postings = HashMap<String, IntList>()
    private var sorted: Array<String>? = null
    private var order: IntArray? = null
    /**
     * Counts nulled slots in docs since the last rebuild.
     */
    private var removed = 0

    val size: Int get() = byKey.size
    val words: Int get() = postings.size

    /**
     * The NUL separator keeps pairs like ("a","bc") and ("ab","c") from producing the same string.
     */
    private fun keyOf(group: String, key: String) = "$group\u0000$key"

    /** מחזיר false אם זה בדיוק המסמך שכבר קיים (אין מה לעשות). */
    fun put(doc: Doc): Boolean {
        val k = keyOf(doc.group, doc.key)
        val prev = byKey[k]
        if (prev != null) {
            val p = docs[prev]!!
            if (p.text == doc.text && p.seq == doc.seq && p.at == doc.at &&
                p.author == doc.author && p.alias == doc.alias && p.authorName == doc.authorName
            ) return false
            // The new version gets a fresh slot; the old slot becomes null, so its entries in the
            // posting lists are ignored from then on.
            drop(prev)
        }
        val id = docs.size
        docs.add(doc)
        byKey[k] = id
        byGroup.getOrPut(doc.group) { IntList() }.add(id)
        for (w in SearchWords.wordSet(doc.text)) {
            (postings[w] ?: IntList().also { new ->
                postings[w] = new
                // A new word changes the word set, so the sorted array must be rebuilt before the
                // next search.
                sorted = null
            }).add(id)
        }
        // A new slot id must appear in the newest-first order, so the cached order is dropped.
        order = null
        return true
    }

    fun remove(group: String, key: String): Boolean {
        val id = byKey[keyOf(group, key)] ?: return false
        drop(id)
        return true
    }

    /** מוחק את כל מסמכי הקבוצה ומחזיר כמה נמחקו. */
    fun removeGroup(group: String): Int {
        val ids = byGroup.remove(group) ?: return 0
        var n = 0
        for (i in 0 until ids.size) {
            val id = ids[i]
            val d = docs[id] ?: continue
            // Only slots whose document still belongs to this group are removed and counted.
            if (d.group != group) continue
            byKey.remove(keyOf(d.group, d.key))
            docs[id] = null
            removed++
            n++
        }
        if (n > 0) {
            order = null
            compactIfWorth()
        }
        return n
    }

    fun get(group: String, key: String): Doc? =
        byKey[keyOf(group, key)]?.let { docs[it] }

    fun docsOf(group: String): List<Doc> =
        (byGroup[group] ?: return emptyList())
            .let { ids -> (0 until ids.size).mapNotNull { docs[ids[it]]?.takeIf { d -> d.group == group } } }

    fun groups(): Set<String> = byGroup.keys.toSet()

    private fun drop(id: Int) {
        val d = docs[id] ?: return
        byKey.remove(keyOf(d.group, d.key))
        docs[id] = null
        removed++
        order = null
        compactIfWorth()
    }

    // ── חיפוש ─────────────────────────────────────────────────────────

    class Found(val docs: List<Doc>, val more: Boolean)

    /**
     * התוצאות מוחזרות מהחדש לישן.
     * [accept] נבדק *בתוך* הלולאה, לפני ספירת [limit], כך ש-more מתייחס רק למסמכים שעברו אותו.
     */
    fun search(terms: List<SearchWords.Term>, limit: Int, accept: (Doc) -> Boolean = { true }): Found {
        if (terms.isEmpty() || byKey.isEmpty()) return Found(emptyList(), false)
        // חיתוך: AND על כל המונחים
        var cand: LongArray? = null
        for (term in terms) {
            val mask = LongArray((docs.size + 63) ushr 6)
            val ws = sortedWords()
            // The scan uses the stem when it is shorter than the prefix. With prefix "running" and
            // stem "run", every word starting with "run" is offered to term.matches.
            val end = term.stem?.takeIf { it.length < term.prefix.length } ?: term.prefix
            // Words sharing a prefix are contiguous in the sorted array, so the scan starts at the
            // first word not less than it.
            var i = lowerBound(ws, end)
            while (i < ws.size && ws[i].startsWith(end)) {
                if (term.matches(ws[i])) {
                    val pl = postings[ws[i]]
                    if (pl != null) for (j in 0 until pl.size) {
                        val id = pl[j]
                        mask[id ushr 6] = mask[id ushr 6] or (1L shl (id and 63))
                    }
                }
                i++
            }
            // The first term's mask becomes the candidate set, and each later mask is ANDed into
            // it in place.
            cand = cand?.also { c -> for (w in c.indices) c[w] = c[w] and mask[w] } ?: mask
            if (cand!!.all { it == 0L }) return Found(emptyList(), false)
        }
        val bits = cand!!
        val out = ArrayList<Doc>(minOf(limit, 64))
        for (id in newestFirst()) {
            if ((bits[id ushr 6] and (1L shl (id and 63))) == 0L) continue
            val d = docs[id] ?: continue
            if (!accept(d)) continue
            // The limit check runs only for accepted documents, so one more accepted match yields
            // more = true. With a limit of 0, the first accepted match returns an empty list with
            // more = true.
            if (out.size == limit) return Found(out, true)
            out.add(d)
        }
        return Found(out, false)
    }

    private fun sortedWords(): Array<String> =
        sorted ?: postings.keys.toTypedArray().also { it.sort(); sorted = it }

    /** מפתח ממוין [62:21 at][20:0 מקום] ⇒ בלי Comparator (allocation) ובלי boxing. */
    private fun newestFirst(): IntArray = order ?: run {
        var n = 0
        for (d in docs) if (d != null) n++
        val k = LongArray(n)
        var w = 0
        for (id in docs.indices) {
            val d = docs[id] ?: continue
            val at = d.at.coerceIn(0, MAX_AT)
            // With at = 5 and id = 3, the key is 5·2^21 + 3 = 10485763. Keys sort by time first,
            // and by slot id when times are equal.
            k[w++] = (at shl PLACE_BITS) or id.toLong()
        }
        k.sort()
        // Reading the ascending keys backwards gives newest first, and the mask recovers the slot
        // id.
        IntArray(n) { (k[n - 1 - it] and PLACE_MASK).toInt() }.also { order = it }
    }

    private fun lowerBound(a: Array<String>, key: String): Int {
        var lo = 0; var hi = a.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            if (a[mid] < key) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /**
     * כשנמחקו לפחות 512 מסמכים והם לפחות רבע מהמערך ⇒ בונה את האינדקס מחדש
     * מהמסמכים החיים בלבד.
     */
    private fun compactIfWorth() {
        // With 600 dead slots, 2000 slots compact (2400 ≥ 2000) but 3000 do not.
        if (removed < 512 || removed * 4 < docs.size) return
        val live = docs.filterNotNull()
        docs.clear(); byKey.clear(); byGroup.clear(); postings.clear()
        sorted = null; order = null; removed = 0
        // Re-adding the live documents gives them dense ids in their previous relative order.
        for (d in live) put(d)
    }

    private class IntList {
        private var a = IntArray(4)
        var size = 0; private set
        operator fun get(i: Int) = a[i]
        fun add(v: Int) {
            // Capacity doubles when full, so each add costs amortized constant time.
            if (size == a.size) a = a.copyOf(size * 2)
            a[size++] = v
        }
    }
}
