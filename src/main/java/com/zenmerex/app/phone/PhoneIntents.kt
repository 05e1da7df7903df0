package com.zenmerex.app.phone

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.phone.PhoneActions
import java.util.Calendar
import java.util.Locale

/**
 * Intents and providers of the phone's own apps for [PhoneActions]: the clock (alarm, timer),
 * the dialer, the calendar, launchers of installed apps and the system settings pages.
 * An intent nothing on the phone handles comes back as `null`.
 */
object PhoneIntents {

    /** A calendar events can be written to. */
    data class Cal(val id: Long, val name: String, val account: String)

    /** The app that shows the event form; [calendar] — it is a calendar app, so it saves the event. */
    data class FormApp(val label: String, val calendar: Boolean)

    private const val PREFS = "phone-assistant"
    private const val KEY_CALENDAR = "calendarId"
    private const val HOUR_MS = 3_600_000L
    private const val DAY_MS = 86_400_000L

    fun alarm(context: Context, a: PhoneActions.Action.Alarm): Intent? =
        Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, a.hour)
            .putExtra(AlarmClock.EXTRA_MINUTES, a.minute)
            .putExtra(AlarmClock.EXTRA_MESSAGE, a.label ?: "ZenmeRex")
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            .apply { if (a.days.isNotEmpty()) putExtra(AlarmClock.EXTRA_DAYS, ArrayList(a.days.map(::calendarDay))) }
            .takeIf { handled(context, it) }

    fun timer(context: Context, t: PhoneActions.Action.Timer): Intent? =
        Intent(AlarmClock.ACTION_SET_TIMER)
            .putExtra(AlarmClock.EXTRA_LENGTH, t.seconds)
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            .apply { t.label?.let { putExtra(AlarmClock.EXTRA_MESSAGE, it) } }
            .takeIf { handled(context, it) }

    /** Dismisses the alarm set for [a]'s time. */
    fun dismissAlarm(context: Context, a: PhoneActions.Action.Alarm): Intent? =
        Intent(AlarmClock.ACTION_DISMISS_ALARM)
            .putExtra(AlarmClock.EXTRA_ALARM_SEARCH_MODE, AlarmClock.ALARM_SEARCH_MODE_TIME)
            .putExtra(AlarmClock.EXTRA_HOUR, a.hour)
            .putExtra(AlarmClock.EXTRA_MINUTES, a.minute)
            .putExtra(AlarmClock.EXTRA_IS_PM, a.hour >= 12)
            .takeIf { handled(context, it) }

    fun showAlarms(context: Context): Intent? =
        Intent(AlarmClock.ACTION_SHOW_ALARMS).takeIf { handled(context, it) }

    fun showTimers(context: Context): Intent? =
        Intent(AlarmClock.ACTION_SHOW_TIMERS).takeIf { handled(context, it) }

    /** With the call permission the call is placed at once; without it the number is only dialled. */
    fun call(context: Context, c: PhoneActions.Action.Call): Intent? {
        val uri = Uri.fromParts("tel", c.number, null)
        if (callAllowed(context)) Intent(Intent.ACTION_CALL, uri).takeIf { handled(context, it) }?.let { return it }
        return Intent(Intent.ACTION_DIAL, uri).takeIf { handled(context, it) }
    }

    fun callAllowed(context: Context): Boolean = granted(context, Manifest.permission.CALL_PHONE)

    fun calendarAllowed(context: Context): Boolean =
        granted(context, Manifest.permission.READ_CALENDAR) && granted(context, Manifest.permission.WRITE_CALENDAR)

    /** Visible calendars the phone lets us write to. Without the permission — none. */
    fun calendars(context: Context): List<Cal> {
        if (!calendarAllowed(context)) return emptyList()
        val columns = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
        )
        return runCatching {
            context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI, columns,
                "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ? AND ${CalendarContract.Calendars.VISIBLE} = 1",
                arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()), null,
            )?.use { c ->
                buildList {
                    while (c.moveToNext()) add(Cal(c.getLong(0), c.getString(1).orEmpty(), c.getString(2).orEmpty()))
                }
            }.orEmpty()
        }.onFailure { AppLog.w("PhoneIntents", "calendars", it) }.getOrDefault(emptyList())
    }

    /** The calendar chosen in the settings: its id, -1 for "ask every time", null when none is chosen. */
    fun chosenCalendar(context: Context): Long? =
        prefs(context).getLong(KEY_CALENDAR, Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }

    fun chooseCalendar(context: Context, id: Long) {
        prefs(context).edit().putLong(KEY_CALENDAR, id).apply()
    }

    /** The calendar events go to without a form: the stored one while it still exists. */
    fun pickCalendar(stored: Long?, ids: List<Long>): Long? =
        stored?.takeIf { it != -1L && it in ids }

    fun writableCalendar(context: Context): Long? =
        pickCalendar(chosenCalendar(context), calendars(context).map { it.id })

    /** Writes the event into calendar [calendarId]; its id, or null when the calendar refused it. */
    fun insertEvent(context: Context, calendarId: Long, e: PhoneActions.Action.Calendar): Long? {
        val (start, end) = span(e)
        val values = ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, e.title)
            put(CalendarContract.Events.DTSTART, start)
            put(CalendarContract.Events.DTEND, end)
            put(CalendarContract.Events.ALL_DAY, if (e.allDay) 1 else 0)
            put(CalendarContract.Events.EVENT_TIMEZONE, if (e.allDay) "UTC" else java.util.TimeZone.getDefault().id)
            e.location?.let { put(CalendarContract.Events.EVENT_LOCATION, it) }
        }
        return runCatching {
            context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)?.let(ContentUris::parseId)
        }.onFailure { AppLog.w("PhoneIntents", "insert event", it) }.getOrNull()
    }

    fun deleteEvent(context: Context, eventId: Long): Boolean = runCatching {
        context.contentResolver.delete(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null,
        ) > 0
    }.getOrDefault(false)

    /** The calendar's own form, filled in; the person saves it. */
    fun calendarForm(context: Context, e: PhoneActions.Action.Calendar): Intent? {
        val (start, end) = span(e)
        return formIntent()
            .putExtra(CalendarContract.Events.TITLE, e.title)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
            .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, e.allDay)
            .apply { e.location?.let { putExtra(CalendarContract.Events.EVENT_LOCATION, it) } }
            .takeIf { handled(context, it) }
    }

    fun formApp(context: Context): FormApp? {
        val pm = context.packageManager
        val info = pm.resolveActivity(formIntent(), 0)?.activityInfo ?: return null
        val calendars = pm.queryIntentActivities(
            Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR), 0,
        ).map { it.activityInfo.packageName }
        return FormApp(info.loadLabel(pm).toString(), info.packageName in calendars)
    }

    /** Launcher intent of the installed app named [name] (its label or its package). */
    fun findApp(context: Context, name: String): Intent? {
        val pm = context.packageManager
        pm.getLaunchIntentForPackage(name)?.let { return it }
        val wanted = name.trim().lowercase(Locale.ROOT)
        val apps = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo to it.loadLabel(pm).toString().lowercase(Locale.ROOT) }
        val hit = apps.firstOrNull { it.second == wanted } ?: apps.firstOrNull { it.second.contains(wanted) }
            ?: return null
        return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(hit.first.packageName, hit.first.name)
    }

    fun appLabel(context: Context, intent: Intent): String? {
        val pm = context.packageManager
        return pm.resolveActivity(intent, 0)?.loadLabel(pm)?.toString()?.takeIf { it.isNotBlank() }
    }

    /** Intents for settings [page], most exact first; the general settings last. */
    fun settings(page: String): List<Intent> {
        val exact = when (page) {
            "wifi" -> Settings.ACTION_WIFI_SETTINGS
            "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS
            "mobile_data" -> Settings.ACTION_DATA_ROAMING_SETTINGS
            "battery" -> Intent.ACTION_POWER_USAGE_SUMMARY
            "sound" -> Settings.ACTION_SOUND_SETTINGS
            "display" -> Settings.ACTION_DISPLAY_SETTINGS
            "do_not_disturb" -> Settings.ACTION_ZEN_MODE_PRIORITY_SETTINGS
            "location" -> Settings.ACTION_LOCATION_SOURCE_SETTINGS
            "notifications" -> "android.settings.NOTIFICATION_SETTINGS"
            "apps" -> Settings.ACTION_APPLICATION_SETTINGS
            "date_time" -> Settings.ACTION_DATE_SETTINGS
            "assistant" -> Settings.ACTION_VOICE_INPUT_SETTINGS
            "default_apps" -> Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS
            else -> null
        }
        return listOfNotNull(exact, Settings.ACTION_SETTINGS).map(::Intent)
    }

    private fun formIntent(): Intent = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)

    /** Start and end in epoch ms; an all-day event covers whole UTC days, a timed one an hour by default. */
    private fun span(e: PhoneActions.Action.Calendar): Pair<Long, Long> {
        if (!e.allDay) return e.start to (e.end ?: (e.start + HOUR_MS))
        val start = Math.floorDiv(e.start, DAY_MS) * DAY_MS
        val end = e.end?.let { Math.floorDiv(it, DAY_MS) * DAY_MS }?.takeIf { it > start } ?: (start + DAY_MS)
        return start to end
    }

    /** ISO day 1..7 (Mon..Sun) to [Calendar]'s day constant. */
    private fun calendarDay(iso: Int): Int = if (iso == 7) Calendar.SUNDAY else iso + 1

    private fun handled(context: Context, intent: Intent): Boolean =
        intent.resolveActivity(context.packageManager) != null

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
