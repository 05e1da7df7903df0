package com.zenmerex.app.core.assistants

import java.time.LocalDate

/** The seasonal outfit the creature **actually wears** — already merged with the quiet state.
 *  A quiet assistant wears the don't-disturb outfit, even when the owner picked “no outfit”. */
enum class Outfit(val id: String, val title: String) {
    None("none", "без образа"),
    Autumn("autumn", "осень"),
    Winter("winter", "зима"),
    NewYear("newyear", "Новый год"),
    Quiet("dnd", "не беспокоить");

    /** Whether the outfit includes a head hat (winter / New Year). */
    val hat: Boolean get() = this == Winter || this == NewYear

    companion object {
        fun of(choice: OutfitChoice, month: Int, day: Int, quiet: Boolean = false): Outfit {
            if (quiet) return Quiet
            return when (choice) {
                OutfitChoice.None -> None
                OutfitChoice.Winter -> Winter
                OutfitChoice.NewYear -> NewYear
                OutfitChoice.Season -> season(month, day)
            }
        }

        /**
         * Order matters: the New Year window (Dec 20 – Jan 8) is tested before plain winter, so
         * Dec 25 gives NewYear and Dec 10 gives Winter. March–August give None.
         */
        fun season(month: Int, day: Int): Outfit = when {
            month in 9..11 -> Autumn
            (month == 12 && day >= 20) || (month == 1 && day <= 8) -> NewYear
            month == 12 || month == 1 || month == 2 -> Winter
            else -> None
        }

        /**
         * LocalDate.now() reads the device's default time zone, so the outfit changes at local
         * midnight.
         */
        fun today(choice: OutfitChoice, quiet: Boolean = false): Outfit {
            val t = LocalDate.now()
            return of(choice, t.monthValue, t.dayOfMonth, quiet)
        }
    }
}
