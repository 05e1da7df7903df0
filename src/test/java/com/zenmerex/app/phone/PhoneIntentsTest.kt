/*
 * Checks PhoneIntents against Robolectric's package manager. The clock alarm is built only once
 * some activity answers ACTION_SET_ALARM. The call falls back from ACTION_CALL to ACTION_DIAL
 * while CALL_PHONE is not granted. Apps are found through a launcher filter, and a saved calendar
 * choice is kept only while it is still among the calendars offered.
 */
package com.zenmerex.app.phone

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.AlarmClock
import androidx.test.core.app.ApplicationProvider
import com.zenmerex.app.core.phone.PhoneActions
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the phone actions rest on: the phone's own apps answer the intents, or the action has no app. */
@RunWith(RobolectricTestRunner::class)
class PhoneIntentsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val pm = shadowOf(app.packageManager)

    /**
     * Registers pkg.Main for action under CATEGORY_DEFAULT, which an activity needs in its filter
     * for implicit intents to resolve to it; scheme, when given, also limits the filter to URIs
     * such as "tel".
     */
    private fun handles(pkg: String, action: String, scheme: String? = null) {
        val c = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(c)
        pm.addIntentFilterForActivity(c, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            scheme?.let { addDataScheme(it) }
        })
    }

    @Test
    fun clockDialerAndAppsAnswerOnlyWhenThePhoneHasThem() {
        val alarm = PhoneActions.Action.Alarm(7, 30, listOf(1, 7), null)
        // No clock app is registered yet, so there is nothing to build the alarm intent for.
        assertNull(PhoneIntents.alarm(app, alarm))
        handles("clock.app", AlarmClock.ACTION_SET_ALARM)
        val set = PhoneIntents.alarm(app, alarm)!!
        assertEquals(7 to 30, set.getIntExtra(AlarmClock.EXTRA_HOUR, -1) to set.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
        // The alarm's days 1 and 7 come out as Calendar.MONDAY and Calendar.SUNDAY in the
        // EXTRA_DAYS list.
        assertEquals(arrayListOf(Calendar.MONDAY, Calendar.SUNDAY), set.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS))
        assertEquals("ZenmeRex", set.getStringExtra(AlarmClock.EXTRA_MESSAGE))

        handles("dialer.app", Intent.ACTION_DIAL, "tel")
        handles("dialer.app", Intent.ACTION_CALL, "tel")
        val call = PhoneActions.Action.Call("+79161234567", "Мама")
        // Both filters are present, but without CALL_PHONE the call only opens the dialer.
        assertEquals(Intent.ACTION_DIAL, PhoneIntents.call(app, call)!!.action)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        assertEquals(Intent.ACTION_CALL, PhoneIntents.call(app, call)!!.action)

        val maps = ComponentName("maps.app", "maps.app.Main")
        pm.addActivityIfNotPresent(maps)
        // The maps activity is given the launcher category rather than CATEGORY_DEFAULT, so
        // findApp must look among launcher entries.
        pm.addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertEquals(maps, PhoneIntents.findApp(app, "maps.app")?.component)
        // An unknown name yields null instead of an intent.
        assertNull(PhoneIntents.findApp(app, "no such app"))

        // The chosen calendar counts only while it still exists; -1 asks every time.
        assertEquals(3L, PhoneIntents.pickCalendar(3L, listOf(1L, 3L)))
        // Calendar 5 is not in the list, so the saved choice no longer counts.
        assertNull(PhoneIntents.pickCalendar(5L, listOf(1L, 3L)))
        // -1 gives null even when -1 appears in the list, so the user is asked each time.
        assertNull(PhoneIntents.pickCalendar(-1L, listOf(-1L, 3L)))
        // This test sets up no calendar provider, so no writable calendar is found.
        assertNull(PhoneIntents.writableCalendar(app))
    }
}
