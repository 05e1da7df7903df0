/*
 * A Compose screen for writing a bug report, attaching media or text files, optionally adding the
 * app log and diagnostics from an online computer, and sending it all to the server. Files come in
 * through the picker callback, which checks them with BugReports and keeps them in `files`. send()
 * then builds the device info and collects the log and the computer's diagnostics as extra parts.
 * It uploads everything with client.sendBugReport and saves the returned label in SentReports. All
 * of these share Compose state, and while `busy` is non-null, adding, removing and sending are
 * blocked.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.reports.BugReports
import com.zenmerex.app.core.reports.part
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.common.ActionItemRow
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.FieldBlock
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.InfoRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * shared formatter for the time of each sent report: day, short Russian month name and 24-hour
 * time.
 */
private val DAY = SimpleDateFormat("d MMM HH:mm", Locale.forLanguageTag("ru"))

/** читает до [n] байт из начала потока; меньше, если поток кончился раньше. */
@Throws(IOException::class)
fun readHead(input: InputStream, n: Int = 64): ByteArray {
    // the buffer is sized up front; n = 0 gives an empty array without reading.
    val head = ByteArray(n)
    var got = 0
    while (got < n) {
        // read may return fewer bytes than asked for, so the loop keeps filling from offset `got`
        // until n bytes are in or the stream ends.
        val read = input.read(head, got, n - got)
        if (read < 0) break
        got += read
    }
    // trims to what was actually read, e.g. a 10-byte stream with n = 64 yields a 10-byte array.
    return head.copyOf(got)
}

/**
 * emits several groups, notices and a button one after another with no container of its own, so
 * the caller's layout arranges them.
 */
@Composable
fun ReportPage(
    client: HappierClient,
    prefs: AppPrefs,
    /** начальный список вложений. */
    picked: List<BugReports.Part> = emptyList(),
) {
    val scope = rememberCoroutineScope()
    val machines by client.machines.collectAsState()
    val conn by client.connection.collectAsState()
    // компьютеры, с которых можно снять диагностику, по имени
    val online = remember(machines) {
        // only active, non-revoked computers, sorted by host ignoring case; recomputed only when
        // the `machines` map changes.
        machines.values.filter { it.active && !it.revoked }.sortedBy { it.host.lowercase() }
    }

    // ---- что случилось ----
    var what by remember { mutableStateOf("") }
    var expected by remember { mutableStateOf("") }

    // ---- что приложить ----
    var withLog by remember { mutableStateOf(true) }
    // both defaults come from the first composition only: if no computer was online then, the
    // switch starts off and `machine` stays null even after one appears.
    var withMachine by remember { mutableStateOf(online.isNotEmpty()) }
    var machine by remember { mutableStateOf(online.firstOrNull()?.id) }

    /** текст на кнопке, пока отчёт собирается и уходит; null — можно отправлять. */
    var busy by remember { mutableStateOf<String?>(null) }
    /** итог последней отправки: удалось ли и что показать. */
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // read from prefs once, then replaced by whatever SentReports.add returns after each
    // successful send.
    var sent by remember { mutableStateOf(SentReports.read(prefs)) }

    // ---- вложения ----
    var files by remember { mutableStateOf(picked) }

    /** ошибка добавления: видна рядом со списком. */
    var attachIssue by remember { mutableStateOf<String?>(null) }

    // remembered without keys, but `files` is read through its state delegate, so each call sees
    // the current list.
    val onPicked = remember {
        { chosen: List<PickedFile> ->
            var next = files
            // each file is checked against `next`, which grows during the loop, so attachProblem
            // also counts files accepted earlier in the same batch.
            val problems = mutableListOf<String>()
            for (file in chosen) {
                val kind = BugReports.kindOf(file.head, file.name)
                val problem = BugReports.attachProblem(kind, file.size, next)
                if (problem == null && kind != null) {
                    val name = BugReports.nameFor(file.name, file.head, kind)
                    next = next + BugReports.Part(
                        name, "attachment", BugReports.typeFor(name), file.size, kind, file.open,
                    )
                    continue
                }
                // rejected files do not stop the batch; their reasons are gathered here.
                problems += "«${file.name}»: $problem"
            }
            files = next
            // only the first reason is shown, with a count of the rest, e.g. three rejections give
            // the first message plus "— и ещё 2".
            attachIssue = problems.firstOrNull()?.let {
                if (problems.size > 1) "$it — и ещё ${problems.size - 1}" else it
            }
            // a new attachment makes the previous send result stale, so it is hidden.
            result = null
        }
    }
    val picker = rememberReportPicker(onPicked)

    fun send() {
        // set before launching so the button and the attachment controls are disabled at once.
        busy = "Собираю…"
        result = null
        scope.launch {
            try {
                // platform is inferred from the system string: anything not starting with "iOS"
                // counts as android.
                val device = BugReports.Device(
                    appVersion = PlatformInfo.versionName,
                    platform = if (PlatformInfo.system.startsWith("iOS")) "ios" else "android",
                    osVersion = PlatformInfo.system,
                    model = PlatformInfo.model,
                    serverUrl = client.creds.serverUrl,
                )
                val collected = buildList {
                    if (withLog) add(
                        BugReports.appLog(
                            device = device,
                            connection = conn.name,
                            lines = AppLog.snapshot(),
                            desktop = false,
                        ),
                    )
                    // an explicit choice wins, otherwise the first online computer; if neither
                    // exists, nothing is added.
                    if (withMachine) (machine ?: online.firstOrNull()?.id)?.let { id ->
                        busy = "Собираю диагностику компьютера…"
                        // failures become null so the report still goes out without diagnostics;
                        // daemonLogPath gets that possibly null value.
                        val diag = runCatching { client.machineDiagnostics(id) }.getOrNull()
                        // хвост журнала службы берётся по пути из самой диагностики
                        val daemonLog = BugReports.daemonLogPath(diag)
                        val tail = daemonLog?.let {
                            runCatching { client.machineLogTail(id, it) }.getOrNull()
                        }
                        // if the computer has left the map meanwhile, "machine" is used in place
                        // of its host name.
                        addAll(BugReports.machineFiles(machines[id]?.host ?: "machine", diag, tail))
                    }
                }
                busy = "Отправляю…"
                // user files come first, then the collected items turned into upload parts.
                val parts = files + collected.map { BugReports.part(it) }
                // the last argument tells the form whether any automatically collected parts are
                // attached.
                val report = BugReports.form(what, expected, device, collected.isNotEmpty())
                val saved = client.sendBugReport(report, parts, SentReports.device(prefs)) { sentBytes, total ->
                    if (total > 0) {
                        // total 0 is skipped to avoid dividing by zero; e.g. 3 MB sent of 12 MB
                        // shows 25%.
                        busy = "Отправляю… ${(sentBytes * 100 / total).coerceIn(0, 100)}%"
                    }
                }
                sent = SentReports.add(
                    prefs,
                    SentReports.Entry(
                        label = saved.label,
                        title = what.lineSequence().first().take(80),
                        at = System.currentTimeMillis(),
                    ),
                )
                AppLog.i("Report", "отчёт ${saved.label} принят")
                result = true to "Отчёт ${saved.label} принят. Спасибо!"
                // the form is cleared only on success; on failure the text and files stay so that
                // "Повторить" resends the same content.
                what = ""
                expected = ""
                files = emptyList()
            } catch (e: Exception) {
                // a short log tag, e.g. "HTTP 429" plus the server's error code when present (trim
                // drops the trailing space when it is null), or the exception's class name
                // otherwise.
                val diag = (e as? HttpException)?.let { "HTTP ${it.code} ${it.errorCode ?: ""}".trim() }
                    ?: (e::class.simpleName ?: "ошибка")
                AppLog.w("Report", "отчёт не отправился: $diag")
                // known HTTP statuses get specific advice; anything else, including non-HTTP
                // failures, falls back to ErrorText with "нет связи" as the default.
                val text = when ((e as? HttpException)?.code) {
                    401 -> "Войдите в аккаунт, чтобы отправить отчёт"
                    429 -> "Слишком много отчётов подряд — попробуйте позже"
                    404 -> "Этот сервер не принимает отчёты"
                    400, 413 ->
                        "Сервер не принял один из файлов — уберите его и отправьте снова"

                    503 -> "Сервер отчётов занят — попробуйте через минуту"
                    507 -> "Сервер отчётов переполнен — попробуйте позже"
                    else -> "Не отправилось: ${ErrorText.of(e, "нет связи")}"
                }
                result = false to text
            } finally {
                // runs on success and failure alike, so the controls are enabled again.
                busy = null
            }
        }
    }

    Group(
        footer = "Отчёт увидит разработчик ZenmeRex. Ключи и пароли из файлов скрываются ещё на устройстве; " +
            "текста ваших чатов в журнале нет.",
    ) {
        FieldBlock("Что случилось") {
            AppTextField(
                value = what,
                onValueChange = { what = it.take(4000); result = null },
                placeholder = { AppText("Например: после обновления не приходят уведомления о новых сообщениях") },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 10,
                minLines = 3,
            )
        }
        RowDivider()
        FieldBlock("Что ожидали — необязательно") {
            AppTextField(
                value = expected,
                onValueChange = { expected = it.take(2000) },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 5,
                minLines = 1,
            )
        }
    }

    Group(
        header = "Снимки и видео",
        footer = "Снимки до 20 МБ, видео до 100 МБ — из длинной записи отправятся последние 2 минуты. " +
            "Сервер проверяет каждый файл и пересохраняет его без скрытых данных, например места съёмки.",
    ) {
        files.forEach { part ->
            ActionItemRow(
                title = part.filename,
                subtitle = "${kindWord(part.kind)} · ${sizeText(part.size)}",
                leading = kindIcon(part.kind),
            ) {
                // removes the first list element equal to this part and clears the attachment
                // error.
                IconButton(onClick = { files = files - part; attachIssue = null }, enabled = busy == null) {
                    Icon(Icons.Outlined.Close, contentDescription = "Убрать")
                }
            }
            RowDivider(true)
        }
        ActionItemRow(
            title = "Снимок экрана или видео",
            subtitle = if (picker.file == null) "Или текстовый файл" else "Из галереи",
            leading = Icons.Outlined.AddPhotoAlternate,
        ) {
            // new files can be added only while nothing is being sent and fewer than 10 are
            // attached.
            RowActionButton("Добавить", enabled = busy == null && files.size < 10) {
                attachIssue = null
                picker.media()
            }
        }
        val filePicker = picker.file
        // the second row exists only when the picker provides a file chooser.
        if (filePicker != null) {
            RowDivider(true)
            ActionItemRow(
                title = "Другой файл",
                subtitle = "Например, текстовый журнал",
                leading = Icons.Outlined.AttachFile,
            ) {
                RowActionButton("Выбрать", enabled = busy == null && files.size < 10) {
                    attachIssue = null
                    filePicker()
                }
            }
        }
    }

    // почему выбранные файлы не добавились
    attachIssue?.let { Notice(it, error = true) }


    // ---- что приложить ----
    Group(header = "Приложить") {
        SwitchRow(
            title = "Журнал приложения",
            subtitle = "Последние события связи и ошибки",
            checked = withLog,
            leading = Icons.Outlined.Article,
            onCheckedChange = { withLog = it },
        )
        RowDivider(true)
        // the subtitle explains why the switch is disabled when no computer is online.
        val machineSub = if (online.isEmpty()) "Нет компьютеров в сети"
        else "Версии, состояние службы ZenmeRex и конец её журнала"
        // без компьютеров в сети тумблер выключен и недоступен
        SwitchRow(
            title = "Диагностика компьютера",
            subtitle = machineSub,
            checked = withMachine && online.isNotEmpty(),
            leading = Icons.Outlined.Computer,
            enabled = online.isNotEmpty(),
            onCheckedChange = { withMachine = it },
        )
        // The picker appears only when there is a choice; with one computer, the default from the
        // first composition is used, or that computer when there was none.
        if (withMachine && online.size > 1) {
            RowDivider(true)
            PickerRow(
                title = "Компьютер",
                options = online.map { Option(it.id, it.host) },
                selected = machine ?: online.first().id,
                onSelected = { machine = it },
            )
        }
    }

    // a failure notice offers a retry that calls send() again with the current fields.
    result?.let { (ok, text) ->
        Notice(text, error = !ok, action = if (ok) null else "Повторить", onAction = { send() })
    }

    Button(
        onClick = { send() },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .heightIn(min = 48.dp),
        enabled = busy == null && what.isNotBlank(),
        shape = RoundedCornerShape(14.dp),
    ) {
        // while busy, the button shows a spinner and the current stage text, otherwise
        // "Отправить".
        busy?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(10.dp))
                AppText(it)
            }
        } ?: AppText("Отправить")
    }

    // the history group appears only after at least one report has been recorded.
    if (sent.isNotEmpty()) {
        Group(header = "Отправленные") {
            sent.forEachIndexed { i, entry ->
                if (i > 0) RowDivider()
                // each row shows the server label with the send time, and the saved title as its
                // value.
                InfoRow(title = "${entry.label} · ${DAY.format(Date(entry.at))}", value = entry.title)
            }
        }
    }
}

/** подпись вида вложения. */
private fun kindWord(k: BugReports.Kind) = when (k) {
    // used for the subtitle of each attached file, next to its size.
    BugReports.Kind.Image -> "Снимок"
    BugReports.Kind.Video -> "Видео"
    BugReports.Kind.Text -> "Текст"
}

/**
 * leading icon for each attached file row, chosen by the same kind as kindWord.
 */
private fun kindIcon(k: BugReports.Kind): ImageVector = when (k) {
    BugReports.Kind.Image -> Icons.Outlined.Image
    BugReports.Kind.Video -> Icons.Outlined.Videocam
    BugReports.Kind.Text -> Icons.Outlined.Description
}

/** размер для человека: МБ от мегабайта, иначе КБ — минимум 1, чтобы 200 байт не стали «0 КБ». */
fun sizeText(bytes: Long): String =
    if (bytes >= 1024 * 1024) "%.1f МБ".format(Locale.forLanguageTag("ru"), bytes / 1024.0 / 1024.0)
    else "${maxOf(1L, bytes / 1024)} КБ"
