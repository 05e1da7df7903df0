package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.chat.BubbleAuthor

internal val AuthorPhoto = 34.dp
private val AuthorInset = 8.dp

/** «N участников» с русским склонением. */
internal fun membersLine(n: Int) = "$n " +
    ruPlural(n, "участник", "участника", "участников")

/**
 * «А печатает…» / «А и Б печатают…» / «А, Б и В печатают…» /
 * «А, Б и ещё 3 печатают…». Пустой список — общее «печатает…». Принимает уже
 * имена (см. typerNames).
 */
internal fun typingLine(names: List<String>): String {
    // Blank names and duplicates are dropped before counting, so five distinct names read "A, B и
    // ещё 3".
    val ns = names.filter { it.isNotBlank() }.distinct()
    return when (ns.size) {
        0 -> "печатает…"
        1 -> "${ns[0]} печатает…"
        2 -> "${ns[0]} и ${ns[1]} печатают…"
        3 -> "${ns[0]}, ${ns[1]} и ${ns[2]} печатают…"
        else -> "${ns[0]}, ${ns[1]} и ещё ${ns.size - 2} печатают…"
    }
}

/**
 * Имена тех, чей срок печати (значение в typers) ещё не прошёл к моменту now.
 * Участники без непустого имени пропускаются.
 */
internal fun typerNames(
    typers: Map<String, Long>?,
    now: Long,
    nameOf: (String) -> String?,
): List<String> {
    // A null map gives an empty list.
    val t = typers.orEmpty()
    // Сортировка по id — порядок не зависит от порядка записей в map.
    val alive = t.filterValues { it > now }.keys
    return alive
        .sorted()
        .mapNotNull { id -> nameOf(id)?.takeIf { it.isNotBlank() } }
}

/**
 * Подпись участника в списке группы: «это вы» для себя, для ассистента —
 * роль и пометка ведущего, для человека — @username (если есть). Возвращает null,
 * если подписи нет.
 */
internal fun memberLine(m: People.Member, myId: String?): String? {
    if (m.id == myId) return "это вы"
    if (m.assistant) {
        // For an assistant with no role label and no lead flag this returns an empty string rather
        // than null, since joinToString on an empty list gives "".
        return listOfNotNull(People.roleLabel(m), if (m.lead) "ведёт группу" else null).joinToString(", ")
    }
    return m.username.takeIf { it.isNotBlank() }?.let { "@$it" }
}

/**
 * Автор пузыря в группе: имя, цвет по тону отправителя (светлый тон на тёмном
 * фоне, тёмный на светлом) и бейдж роли участника, если он известен.
 */
@Composable
internal fun groupAuthor(m: People.Message, name: String, member: People.Member?): BubbleAuthor {
    // Falls back to the name when fromId is null, so the sender still gets a steady tone.
    val tone = personTone(m.fromId ?: name)
    // A background with luminance below 0.5 counts as dark.
    val color = if (MaterialTheme.colorScheme.background.luminance() < 0.5f) tone.light else tone.dark
    // Бейдж — роль из member.
    return BubbleAuthor(
        name = name,
        color = color,
        label = member?.let { People.roleLabel(it) },
    )
}

/**
 * Строка пузыря в групповом чате: [ аватар | слот пузыря ].
 * Аватар рисуется только при last=true, но место под него (Box размером
 * AuthorPhoto) остаётся всегда, чтобы колонка пузырей была выровнена.
 *
 * `bubble` получает модификатор и отступ слева, занятый аватаром.
 * Без автора (who == null) пузырь рисуется без ряда с нулевым отступом.
 */
@Composable
internal fun AuthorRow(
    who: Pair<String, String>?,
    last: Boolean,
    bubble: @Composable (Modifier, Dp) -> Unit,
) {
    if (who == null) { bubble(Modifier, 0.dp); return }
    val (name, photo) = who
    Row(Modifier.fillMaxWidth().padding(start = AuthorInset), verticalAlignment = Alignment.Bottom) {
        // Слот аватара, прижатый к нижней кромке строки.
        Box(Modifier.size(AuthorPhoto)) {
            if (last) PersonAvatar(photo, name, size = AuthorPhoto)
        }
        // The inset handed to the bubble is the photo slot plus the row padding: 34dp + 8dp =
        // 42dp. weight(1f) gives the bubble the width the slot leaves.
        bubble(Modifier.weight(1f), AuthorPhoto + AuthorInset)
    }
}
