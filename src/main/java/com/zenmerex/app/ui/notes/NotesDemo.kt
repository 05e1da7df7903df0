/*
 * Builds a fixed set of demo plan items around a given day and zone, then writes them into a
 * client's plan store. items stamps the first item with now, and each later item one hour earlier,
 * so the list runs newest first. Only items with a start get the zone id as their timezone. seed
 * turns the items into key-value rows in list order, sealing each item's JSON with the client's
 * machine key, and applies all rows in one call.
 */
package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanStore
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.plans.PlanWhen
import com.zenmerex.app.core.sync.HappierClient

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

/** Demo plan items and their seeding into the plan store. */
object NotesDemo {
    /**
     * With the eleven items listed, the first is stamped now and the last now minus ten hours
     * (36,000,000 ms).
     */
    fun items(today: LocalDate, zone: ZoneId, now: Long): List<PlanItem> {
        // Shared by every call to item: each call reads it and then decrements it, so the order of
        // the list sets the timestamps.
        var created = now
        fun item(
            key: String,
            type: PlanType,
            title: String,
            body: String? = null,
            start: String? = null,
            end: String? = null,
            pinned: Boolean = false,
        ): PlanItem {
            val item = PlanItem(
                id = key,
                type = type,
                title = title,
                body = body,
                startAt = start,
                endAt = end,
                timezone = start?.let { zone.id },
                createdAt = created,
                updatedAt = created,
                source = "app",
                pinned = pinned,
            )
            // Each following item is an hour older.
            created -= 3_600_000L
            return item
        }

        // Formats the given day at hour:00 in the zone through PlanWhen.write; used for the event
        // start and end times.
        fun time(date: LocalDate, hour: Int): String = PlanWhen.write(date, LocalTime.of(hour, 0), zone)

        // The internet task's start is only tomorrow's LocalDate text, without a time of day, but
        // it still gets the zone id as its timezone.
        return listOf(
            item("demo-wifi", PlanType.Note, "Пароль от Wi-Fi гостей",
                "Сеть Дача-5G, пароль на холодильнике", pinned = true),
            item("demo-gifts", PlanType.Note, "Идеи подарков маме",
                "Книги, тёплый плед, чай"),
            item("demo-trip", PlanType.Note, "Список в поездку",
                "Паспорт, зарядка, лекарства"),
            item("demo-soup", PlanType.Note, "Рецепт борща от бабушки",
                "Свёкла, капуста, морковь — тушить отдельно"),
            item("demo-doctor", PlanType.Note, "Что спросить у врача"),
            item("demo-shelf", PlanType.Task, "Разобрать антресоль"),
            item("demo-dentist", PlanType.Task, "Записаться к стоматологу"),
            item("demo-bulbs", PlanType.Task, "Купить лампочки"),
            item("demo-standup", PlanType.Event, "Планёрка",
                start = time(today, 10), end = time(today, 11)),
            item("demo-internet", PlanType.Task, "Оплатить интернет",
                start = "${today.plusDays(1)}"),
            item("demo-ivan", PlanType.Event, "Встреча с Иваном",
                start = time(today.plusDays(2), 12), end = time(today.plusDays(2), 13)),
        )
    }

    /** Writes the items into the plan store, each sealed with the machine key. */
    fun seed(client: HappierClient, items: List<PlanItem>) {
        // Row versions follow list position: the first item gets version 1 and the eleventh gets
        // 11.
        client.plans.applyChanges(
            items.mapIndexed { index, item ->
                KvRow(
                    key = PlanStore.key(item.id),
                    value = AccountScoped.seal(item.toJson(), client.creds.machineKey, 72),
                    version = index + 1L,
                )
            },
        )
    }
}
