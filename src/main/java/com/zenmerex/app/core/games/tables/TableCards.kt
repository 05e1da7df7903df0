package com.zenmerex.app.core.games.tables

import java.security.MessageDigest

/**
 * Card helpers for the table games: ranks, suits, decks, side decks, and the deterministic
 * seeded shuffle.
 *
 * A playing card is identified as `rank+suit` ("AS", "7H", "TD").
 */
object TableCards {
    /** The deck sizes short-deck play works in. */
    val DECK_SIZES = listOf(24, 36, 52)

    /** Card = `rank+suit`, e.g. "AS","7H","TD". */
    const val RANKS = "23456789TJQKA"
    const val SUITS = "SHDC"

    /** A face-down card. */
    const val UNKNOWN: String = "??"

    /** The main deck: values 1..10, four copies of each, in a set order. */
    val MAIN_DECK: List<Int> = (1..10).flatMap { v -> listOf(v, v, v, v) }

    /** A side-deck card: `+N`, `-N` or `±N` with N in 1..6. */
    private val SIDE = Regex("^([+-]|±)([1-6])$")

    /** The default side deck: ten cards. */
    val DEFAULT_SIDE_DECK = listOf("+1", "+2", "+3", "+4", "-1", "-2", "-3", "-4", "±5", "±6")

    /** At most this many copies of any one side-deck card. */
    const val SIDE_COPIES_MAX = 2

    /** Side cards in a hand. */
    const val SIDE_HAND_SIZE = 4

    /** Cards in a side deck. */
    const val SIDE_DECK_SIZE = 10

    /** A side-deck carries ten cards, at most two of a kind, and all of them legal. */
    fun isSideDeck(x: List<String>?): Boolean =
        x != null && x.size == SIDE_DECK_SIZE && x.all { isSideCard(it) } &&
            x.groupingBy { it }.eachCount().values.all { it <= SIDE_COPIES_MAX }

    /**
     * The deck for a given size, suit by suit. The 24- and 36-card decks keep only the top
     * ranks in every suit; any other size gives the full 52 cards.
     */
    fun playingDeck(size: Int): List<String> {
        // 24 drops seven ranks (2 to 8), leaving 9 to A: 6 ranks × 4 suits = 24; 36 drops four,
        // leaving 6 to A: 9 × 4 = 36.
        val firstRank = when (size) {
            24 -> 7
            36 -> 4
            else -> 0
        }
        // Suit-major in SUITS order; a seeded shuffle of this list depends on that order staying
        // fixed.
        return SUITS.flatMap { suit ->
            RANKS.drop(firstRank).map { rank -> "$rank$suit" }
        }
    }

    fun isCard(x: String?): Boolean =
        x != null && x.length == 2 && RANKS.indexOf(x[0]) >= 0 && x[1] in SUITS

    fun isSideCard(x: String?): Boolean = x != null && SIDE.matches(x)

    /**
     * 0 for '2' up to 12 for 'A'; -1 if the first character is no rank.
     */
    fun rankOf(card: String) = RANKS.indexOf(card[0])
    fun suitOf(card: String) = card[1]

    /** The suit as a symbol. */
    fun suitSign(s: Char): String = when (s) {
        'H' -> "♥"; 'D' -> "♦"; 'S' -> "♠"; 'C' -> "♣"; else -> "♣"
    }

    /** The suit as a Russian word ("черви"). */
    fun suitWord(s: Char): String = when (s) {
        'H' -> "черви"; 'D' -> "бубны"; 'S' -> "пики"; 'C' -> "трефы"; else -> "трефы"
    }

    fun red(card: String): Boolean { val s = suitOf(card); return s == 'H' || s == 'D' }

    /** The rank as shown on a card: "10" for T, Russian letters for the face cards and the ace. */
    fun rankText(card: String): String = when (val c = card[0]) {
        'T' -> "10"; 'J' -> "В"; 'Q' -> "Д"; 'K' -> "К"; 'A' -> "Т"; else -> c.toString()
    }

    /** The card as shown to a person: [rankText] plus the suit symbol. */
    fun cardText(card: String): String = rankText(card) + suitSign(suitOf(card))

    /** `-3` is `−3`: the hyphen becomes a proper minus sign. */
    fun sideText(card: String): String = card.replace('-', '\u2212')

    /** sha256 over a domain separator, the table id, and the seed — lowercase hex. */
    fun seedCommit(tableId: String, seed: String): String =
        hex(sha256("zenmerex-table/1\n$tableId\n$seed".encodeToByteArray()))

    // ─── the deterministic shuffle (SHA-256 counter stream) ──────────────────────
    //
    // The shuffle draws from SHA-256(seedKey ‖ label ‖ counter) 32-byte blocks, so a shuffle
    // is fully determined by the seed and the label.

    /** Bytes as lowercase hex, two digits per byte. */
    private fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }

    private fun unhex(h: String): ByteArray =
        ByteArray(h.length / 2) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun sha256(b: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(b)

    /** A single domain-separated scope's 32-bit stream: SHA-256(seedKey ‖ label ‖ counter) →
     *  8 u32 words, counter++ per 32 bytes. */
    private class Numbers(seed: String, private val label: String) {
        // The seed must be hex: a non-hex pair throws, and an odd trailing digit is dropped.
        private val key = unhex(seed)
        private var block = 0
        private val words = ArrayDeque<Long>()

        // Each 32-byte digest is split into eight words, handed out in order before the next block
        // is hashed.
        fun next(): Long {
            if (words.isEmpty()) {
                // 4-byte big-endian counter.
                val c = block
                val counter = byteArrayOf(
                    (c ushr 24).toByte(), (c ushr 16).toByte(), (c ushr 8).toByte(), c.toByte(),
                )
                // Each refill hashes a new counter value, so no block is reused within one stream.
                block += 1
                // The label keeps streams apart: the same seed under different labels yields
                // unrelated orders.
                val digest = sha256(key + label.encodeToByteArray() + counter)
                repeat(8) { i ->
                    // Word i = bytes [4i..4i+4), big-endian, unsigned.
                    var w = 0L
                    // Masking with 0xff drops the sign of the signed Byte; without it a byte such
                    // as 0x80 would fill the high bits and make the word negative.
                    repeat(4) { j -> w = (w shl 8) or (digest[i * 4 + j].toLong() and 0xff) }
                    words.addLast(w)
                }
            }
            return words.removeFirst()
        }
    }

    /** An UNBIASED integer in [0, bound) by rejection sampling. */
    private fun below(next: Numbers, bound: Int): Int {
        // bound must be at least 1; zero throws on the division below.
        val space = 1L shl 32
        // With bound 52: 4294967296 / 52 = 82595524, times 52 is 4294967248, so the top 48 values
        // are redrawn and each remainder gets equal weight.
        val accept = space / bound * bound // the largest multiple of bound that fits
        var draw: Long
        do {
            draw = next.next()
        } while (draw >= accept) // reject the leftover band
        return (draw % bound).toInt()
    }

    /** A fresh copy Fisher–Yates-shuffled with [seed] under a per-purpose [label]. */
    fun <T> shuffled(items: List<T>, seed: String, label: String): List<T> {
        // Shuffling a copy leaves the caller's list untouched.
        val a = items.toMutableList()
        val next = Numbers(seed, label)
        // Walking i down to 1 gives every permutation equal weight; lists of zero or one item skip
        // the loop and draw nothing.
        for (i in a.size - 1 downTo 1) {
            // Uniform j in [0, i].
            val j = below(next, i + 1)
            val tmp = a[i]; a[i] = a[j]; a[j] = tmp
        }
        return a
    }
}
