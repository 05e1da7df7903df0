package com.zenmerex.app.phone

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.AlarmClock
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.zenmerex.app.core.AppLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * On-device check of whether a test alarm can be set through `SET_ALARM` while the app is
 * not visible.
 *
 * [start] records the preconditions and fires the test alarm, [finish] compares the next
 * alarm with the one seen before and saves a result line.
 */
class RoleProbe(
    private val context: Context,
    private val now: () -> Long = System::currentTimeMillis,
    private val appVisible: () -> Boolean = {
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    },
    private val nextAlarm: () -> Long? = {
        context.getSystemService(AlarmManager::class.java)?.nextAlarmClock?.triggerTime
    },
    private val zone: TimeZone = TimeZone.getDefault(),
) {
    /**
     * Carried from [start] to [finish]. [before] is the next alarm seen before the test
     * alarm was requested.
     */
    class Run(
        val facts: RoleCheck.Facts,
        val alarm: RoleCheck.Alarm,
        val before: Long?,
    )

    enum class Kind { Check, Trial }

    data class Running(val kind: Kind, val at: Long)

    /**
     * Fires the test alarm. Returns the pending run, or `null` when the check did not
     * start — in that case the result line is already saved.
     */
    fun start(): Run? {
        /**
         * Locale.US keeps the digits ASCII whatever the device language, and the injected zone
         * makes this time match the zone the alarm is computed in.
         */
        val zoned = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = zone }
        val facts = RoleCheck.Facts(
            zoned.format(Date(now())),
            PhoneAssistant.isAssistant(context),
            Settings.canDrawOverlays(context),
        )
        // Sampled before the launch.
        if (appVisible()) {
            // The check only means something with the app in the background, so a visible app ends
            // it here. Facts are not passed, so the log line carries no device suffix.
            save(RoleCheck.line(facts, RoleCheck.Outcome.Visible), null)
            return null
        }
        val alarm = RoleCheck.alarmFor(now(), zone)
        val intent = Intent(AlarmClock.ACTION_SET_ALARM)
            .putExtra(AlarmClock.EXTRA_HOUR, alarm.hour)
            .putExtra(AlarmClock.EXTRA_MINUTES, alarm.minute)
            .putExtra(AlarmClock.EXTRA_MESSAGE, "ZenmeRex: проверка роли")
            .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        /**
         * MATCH_DEFAULT_ONLY applies the same default-category filter an implicit startActivity
         * uses, so null here means the launch would find no handler.
         */
        val clock = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName
        if (clock == null) {
            // No app answers SET_ALARM: there is nothing to test.
            save(RoleCheck.line(facts, RoleCheck.Outcome.NoClock), null)
            return null
        }

        /**
         * Read before the launch so finish can tell the test alarm apart from an alarm that was
         * already next.
         */
        val listener = nextAlarm()
        /**
         * A failed launch is only logged by exception class. The run still goes on, so the verdict
         * comes from the next alarm read in finish, not from this call.
         */
        val thrown = runCatching { context.startActivity(intent) }.exceptionOrNull()
        AppLog.i(
            TAG,
            "started: alarm ${alarm.hhmm} → $clock" +
                (thrown?.let { " (${it.javaClass.simpleName})" } ?: "") +
                "; ${device(facts)}",
        )
        return Run(facts, alarm, listener)
    }

    /**
     * Called once the clock has had time to act. When the role is held, a set / not set
     * verdict is also stored with [saveProbe], which [probe] prefers over the saved line.
     */
    fun finish(run: Run): String {
        // The next alarm is read again here, after the clock has had time to act, and compared
        // with the one seen before. A read from the test alarm's minute on is late.
        val outcome = RoleCheck.outcome(run.alarm, run.before, nextAlarm(), zone, now())
        val line = RoleCheck.line(run.facts, outcome)
        // Facts are passed so the log line gets the device suffix. Only the bare line is stored.
        save(line, run.facts)

        // Only with the role held does Set or NotSet become the background verdict. Any other
        // outcome leaves the stored verdict as it was.
        if (run.facts.assistant) {
            when (outcome) {
                is RoleCheck.Outcome.Set -> saveProbe(context, true)
                is RoleCheck.Outcome.NotSet -> saveProbe(context, false)
                else -> Unit
            }
        }

        val reveal = Intent(AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failure to open the alarm list is only logged and does not change the returned line.
        runCatching { context.startActivity(reveal) }.onFailure {
            AppLog.w(TAG, "«Часы»", it)
        }
        return line
    }

    private fun device(facts: RoleCheck.Facts): String =
        "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), " +
            "${Build.MANUFACTURER} ${Build.MODEL}, ${Build.DISPLAY}; " +
            "assistant=${facts.assistant}, overlay=${facts.overlay}"

    // The log gets the device suffix, while the preferences and the flow get the bare line. apply
    // writes asynchronously, so the flow is set directly rather than re-read.
    private fun save(line: String, facts: RoleCheck.Facts?) {
        val suffix = facts?.let { " [${device(it)}]" } ?: ""
        AppLog.i(TAG, "$line$suffix")
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LAST, line).apply()
        latest.value = line
    }

    companion object {
        private const val TAG = "RoleCheck"
        const val PREFS = "phone-assistant"
        private const val KEY_LAST = "roleCheck"
        private const val KEY_PROBE = "backgroundProbe"
        private const val KEY_DISMISS = "dismissWorks"
        private const val KEY_DISMISS_AT = "dismissWorksAt"
        private const val KEY_TRIAL = "trialLine"

        /** Three days: how long a negative dismiss verdict is trusted. */
        private const val DISMISS_RETRY_MS = 3L * 24 * 60 * 60 * 1000

        fun last(context: Context): String? =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST, null)

        /**
         * The background verdict, or `null` when nothing is known yet. A stored verdict wins
         * over the one read from the last saved line.
         */
        fun probe(context: Context): Boolean? {
            val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PROBE, null)
            // Any stored value other than "ok" counts as blocked.
            if (stored != null) return stored == "ok"
            return RoleCheck.probeOfLine(last(context))
        }

        fun saveProbe(context: Context, ok: Boolean) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_PROBE, if (ok) "ok" else "blocked").apply()
        }

        /**
         * Whether a dismiss was last known to work, or `null` while nobody has checked. A
         * negative verdict is trusted only for [DISMISS_RETRY_MS].
         */
        fun dismissWorks(context: Context, now: Long = System.currentTimeMillis()): Boolean? {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Checked first because the getBoolean default of true would otherwise report an
            // unchecked dismiss as working.
            if (!prefs.contains(KEY_DISMISS)) return null
            val works = prefs.getBoolean(KEY_DISMISS, true)
            // A positive verdict never expires. A negative one holds for 259,200,000 ms: saved at
            // t, a read at t + 2 days gives false and a read at t + 4 days gives null, so it is
            // checked again. A missing timestamp reads as 0 and counts as expired.
            if (works || now - prefs.getLong(KEY_DISMISS_AT, 0) <= DISMISS_RETRY_MS) return works
            return null
        }

        /**
         * Verdict and time go in one edit, so a stored verdict always has its timestamp.
         */
        fun saveDismissWorks(context: Context, works: Boolean, at: Long = System.currentTimeMillis()) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_DISMISS, works).putLong(KEY_DISMISS_AT, at).apply()
        }

        fun resetDismissWorks(context: Context) {
            // Removing both keys makes dismissWorks return null again.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_DISMISS).remove(KEY_DISMISS_AT).apply()
        }

        /** Shared rather than per instance: the running check outlives the screen that started it. */
        private val runningNow = MutableStateFlow<Running?>(null)
        val running: StateFlow<Running?> = runningNow

        fun begin(kind: Kind, at: Long) {
            // There is one value per process, so a new begin replaces any running entry.
            runningNow.value = Running(kind, at)
        }

        fun end() {
            runningNow.value = null
        }

        /** Kept in its own key, apart from [last]. */
        private val trial = MutableStateFlow<String?>(null)

        fun trialLine(context: Context): StateFlow<String?> {
            // Re-read from preferences on every call, replacing whatever the flow held.
            trial.value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TRIAL, null)
            return trial
        }

        fun saveTrialLine(context: Context, line: String) {
            AppLog.i(TAG, "trial: $line")
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TRIAL, line).apply()
            trial.value = line
        }

        private val latest = MutableStateFlow<String?>(null)

        /** Loaded from the preferences on first use. */
        fun lastFlow(context: Context): StateFlow<String?> {
            // Once a line is held it is not re-read. While preferences hold no line, every call
            // reads them again.
            if (latest.value == null) latest.value = last(context)
            return latest
        }
    }
}
