package com.zenmerex.app.ui.chat

/** Слово «чат» в форме, согласованной с числом. */
fun chatsWord(count: Int): String {
    // 21 gives чат, 11 and 12 give чатов, 22 gives чата.
    val mod10 = count % 10
    val mod100 = count % 100
    return when {
        mod10 == 1 && mod100 != 11 -> "чат"
        mod10 in 2..4 && mod100 !in 12..14 -> "чата"
        else -> "чатов"
    }
}
