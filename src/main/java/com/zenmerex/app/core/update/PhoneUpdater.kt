package com.zenmerex.app.core.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.update.UpdateChannel.Entry
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.update.UpdateState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Update handling for the phone app: checks the update channel for a newer
 * release, offers it, downloads the APK and hands it to the Android installer.
 * Every change is mirrored into [UpdateNotices].
 */
class PhoneUpdater(
    private val context: Context,
    private val scope: CoroutineScope,
    /** Fetches the current `app-android` entry of the update manifest. */
    internal val fetch: suspend () -> Entry? = { UpdateChannel.fetch().appAndroid },
    private val fetchFile:
        suspend (UpdateChannel.Entry, File, (Long, Long) -> Unit) -> File = { entry, dir, progress ->
        UpdateChannel.download(
            entry, dir,
            retrying = { error, delayMs ->
                AppLog.w("Update", "download broke off, going on in ${delayMs / 1000} s: " +
                    UpdateErrors.detail(error))
            },
            progress = progress,
        )
    },
) {
    /** The update on offer or in progress; mirrored into [UpdateNotices]. */
    private val _state = MutableStateFlow<UpdateState?>(null)
    val state: StateFlow<UpdateState?> = _state

    /** True while the offer sheet is put away and the download runs on. */
    private val _hidden = MutableStateFlow(false)

    /** The release the last check found, if it is newer than this build. */
    @Volatile internal var offered: Entry? = null

    /** The version the user put off with [later]. */
    @Volatile internal var putOff: String? = null

    /** The state as the offer sheet shows it: null while the sheet is put away. */
    val sheet: StateFlow<UpdateState?> = combine(_state, _hidden) { state, hidden ->
        state.takeIf { !hidden }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /** Mirrors the release on offer and its progress into [UpdateNotices], or
     *  clears the entry when there is nothing newer. */
    private fun publish() {
        // The entry on the sheet wins over the last check's result, so a download in progress
        // keeps its own release even after a later check.
        val entry = _state.value?.entry ?: offered
        // This clears the notice when nothing is known or the release is not newer than this
        // build.
        if (entry == null || !UpdateChannel.newer(entry.version, PlatformInfo.versionName)) {
            UpdateNotices.set("app", null)
            return
        }
        val live = _state.value
        val status = when (live) {
            is UpdateState.Downloading -> "Скачиваю" +
                (live.percent?.let { " · $it%" } ?: "")
            is UpdateState.Failed -> live.message
            is UpdateState.NeedsPermission -> "Разрешите ZenmeRex устанавливать приложения"
            is UpdateState.Installing -> "Подтвердите установку в окне Android"
            else -> null
        }
        // While downloading, both notice actions are null, so the notice cannot start a second
        // fetch.
        val downloading = live is UpdateState.Downloading
        UpdateNotices.set("app", UpdateNotices.Item(
            key = "app",
            title = "ZenmeRex",
            version = entry.version,
            notes = entry.notes,
            status = status,
            // No actions while the APK comes down.
            update = if (downloading) null else ::update,
            downloaded = downloaded(entry),
            download = if (downloading) null else ::download,
        ))
    }

    /** The release APK we hold on disk, once fetched. [onResume] installs from
     *  here after the permission screen. */
    private var apk: File? = null

    /** Where the APKs land; [check] clears it once this build is up to date. */
    private val dir = File(context.cacheDir, "updates")

    /** Whether the APK of this release is already complete on disk. */
    private fun downloaded(entry: Entry): Boolean {
        // [apk] may belong to another release, so the name must match the entry's file and the
        // length must equal entry.size exactly; a partly written file reads as not downloaded.
        val file = apk ?: File(dir, entry.file)
        return file.isFile && file.name == entry.file && file.length() == entry.size
    }

    // Every state change republishes the notice.
    init { scope.launch { _state.collect { publish() } } }

    /** The check that is running; only one at a time. */
    private var checking: Job? = null

    private var fetching: Job? = null

    /**
     * Looks for a newer release.
     *
     * [asked] marks a check the user started: it shows its progress and
     * failure in [UpdateCenter], and [upToDate] is called when there is
     * nothing new to offer.
     */
    fun check(asked: Boolean = false, upToDate: () -> Unit = {}) {
        // A check is skipped while one runs or while a download runs, so [_state] is never
        // replaced by an offer mid-download.
        if (checking?.isActive == true) return                       // a check is already running
        if (_state.value is UpdateState.Downloading) return           // not while a download runs
        checking = scope.launch {
            // Show the user that the check is running.
            if (asked) UpdateCenter.note(UpdateCenter.Note(
                text = "Проверяем…",
                kind = UpdateCenter.Kind.Checking))
            val entry = try {
                fetch()
            } catch (error: Exception) {
                AppLog.w("Update", "update check failed", error)
                // Only a check the user started reports its failure.
                if (asked) UpdateCenter.note(UpdateCenter.Note(
                    text = "Не удалось проверить: ${ErrorText.of(error, fallback = "нет связи с сервером обновлений")}",
                    action = "Повторить",
                    kind = UpdateCenter.Kind.Failed,
                    onAction = { check(asked = true, upToDate = upToDate) }))
                // A failed fetch returns before UpdateCenter.checked, so the check time only moves
                // on answered checks.
                return@launch
            }
            // Record when the check answered.
            UpdateCenter.checked(System.currentTimeMillis())
            // A check the user started clears its note; a background one only
            // clears a failure note.
            if (!asked) {
                if (UpdateCenter.note.value?.kind == UpdateCenter.Kind.Failed) UpdateCenter.note(null)
            } else {
                UpdateCenter.note(null)
            }
            // The release due to be offered now, if any.
            val offer = UpdateOffer.due(entry, PlatformInfo.versionName, putOff, asked = asked)
            // [offered] is set apart from [offer]: a release put off with [later] still shows in
            // the notice even when no sheet is due.
            offered = entry?.takeIf { UpdateChannel.newer(it.version, PlatformInfo.versionName) }
            publish()
            if (offer != null) {
                // Only a release the sheet is not showing yet.
                if (_state.value?.entry?.version != offer.version) {
                    _hidden.value = false
                    _state.value = UpdateState.Offer(offer)
                }
            } else if (entry != null && !UpdateChannel.newer(entry.version, PlatformInfo.versionName)) {
                // This build is current: the downloaded APKs are no longer needed.
                withContext(Dispatchers.IO) { dir.deleteRecursively() }
            }
            // For a user-started check, [upToDate] runs whenever no offer is due.
            if (offer == null && asked) upToDate()
        }
    }

    /**
     * "Remind me later": remembers the version as put off and closes the sheet.
     * A running download carries on with the sheet hidden.
     */
    fun later() {
        _state.value?.entry?.let { putOff = it.version }
        // Only a running download is kept alive in the background. Any other job, such as a fetch
        // that already failed, is cancelled with the state.
        val busy = cooking?.isActive == true
        if (busy && _state.value is UpdateState.Downloading) {
            _hidden.value = true     // the download goes on out of sight
            return
        }
        cooking?.cancel()
        _state.value = null
    }

    /** A download that finished while the sheet was hidden does not bring the
     *  sheet back: the state is cleared instead. */
    private fun fetchedQuietly(): Boolean {
        // This returns false when the sheet is shown, and callers then go on as usual. It returns
        // true after resetting both flows, so the next download starts visible.
        if (!_hidden.value) return false
        _state.value = null
        _hidden.value = false
        return true
    }

    /** Forgets the version put off with [later]. */
    fun started() { putOff = null }

    /**
     * Fetches the APK of the release on offer without installing it.
     */
    fun download() {
        val target = _state.value?.entry ?: offered ?: return
        // This runs before the busy check, so tapping download again brings a hidden download back
        // into view.
        _hidden.value = false
        if (cooking?.isActive == true) return    // a download or install is already running
        cooking = scope.launch {
            val file = fetchApk(target)
            // Back to the offer, unless the sheet was hidden meanwhile.
            if (file != null && !fetchedQuietly()) {
                _state.value = UpdateState.Offer(target)
            }
            publish()
        }
    }

    /** The download or install that is running. */
    private var cooking: Job? = null

    /** The APK, from disk or fetched; null on error — already reported to [_state]. */
    private suspend fun fetchApk(target: Entry): File? {
        // Already fetched: skip the download.
        var file = apk.takeIf { it != null && it.isFile && it.name == target.file }
        // The percent is computed in Long: read 512, total 2048 gives 25. A total of 0 or less
        // gives null rather than dividing by zero.
        if (file == null) {
            try {
                _state.value = UpdateState.Downloading(target, percent = 0)
                file = fetchFile(target, dir) { read, total ->
                    _state.value = UpdateState.Downloading(
                        target,
                        percent = if (total > 0L) ((read * 100L) / total).toInt() else null,
                    )
                }
                // The file is kept so [onResume] and [downloaded] can reuse it without fetching
                // again.
                apk = file
            } catch (error: Exception) {
                // Cancellation is not a failure.
                if (error is CancellationException) throw error
                AppLog.w("Update", "update download failed", error)
                _state.value = UpdateState.Failed(
                    target,
                    "Не удалось скачать: ${error.message ?: "нет связи"}. Скачанное не пропадёт — продолжу с того же места.",
                )
                return null
            }
        }
        return file
    }

    // This fetches the release APK if needed and opens the Android installer, in one job.
    fun update() {
        val target = _state.value?.entry ?: offered ?: return
        _hidden.value = false
        if (cooking?.isActive == true) return    // a download or install is already running
        cooking = scope.launch {
            // The file comes from disk or a fresh download. On null, the failure is already in
            // [_state].
            val file = fetchApk(target) ?: return@launch    // the error has found its way into _state
            // A download finished while the sheet was hidden waits for the user.
            if (fetchedQuietly()) return@launch
            install(target, file)
        }
    }

    private fun install(target: Entry, file: File) {
        // Installing an APK needs the "install unknown apps" permission.
        if (!context.packageManager.canRequestPackageInstalls()) {
            _state.value = UpdateState.NeedsPermission(target)
            return
        }
        try {
            // getUriForFile throws if the authority or the file's directory is not covered by the
            // app's FileProvider. That case ends in the Failed state below.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.files",
                file,
            )
            // NEW_TASK is needed because [context] may not be an Activity. The read grant lets the
            // installer open the content URI.
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
            // Installing only means the installer was opened; its outcome is not observed here.
            _state.value = UpdateState.Installing(target)
        } catch (error: Exception) {
            AppLog.w("Update", "could not open the installer", error)
            _state.value = UpdateState.Failed(target, "Не удалось открыть установщик Android: ${error.message}")
        }
    }

    /**
     * Opens the system screen where the user allows this app to install APKs;
     * [onResume] carries on from there.
     */
    fun openSettings() {
        // A failure to open settings is swallowed, and the state stays NeedsPermission.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /**
     * Call when the app comes back to the foreground: once the install
     * permission has been granted, the pending update is installed.
     */
    fun onResume() {
        val blocked = _state.value as? UpdateState.NeedsPermission ?: return
        // Back from settings without the permission, the state stays NeedsPermission.
        if (!context.packageManager.canRequestPackageInstalls()) return
        // Install from the file on disk if there is one, otherwise fetch it again.
        val file = apk?.takeIf { it.isFile }
        // If the file is gone from disk, [update] fetches it again before installing.
        if (file != null) install(blocked.entry, file) else update()
    }
}
