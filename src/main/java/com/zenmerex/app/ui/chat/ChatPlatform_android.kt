/*
 * Android side of the chat screen: rememberChatPlatform registers activity-result launchers for
 * pickers, camera, microphone permission and markdown export, and returns a ChatPlatform whose
 * methods only launch them. Results flow back through the launcher callbacks into ChatController.
 * Each launch that needs context for its result first stores it in a remembered state holder, and
 * the callback reads and clears it. The remaining composables install a quote or formatting text
 * toolbar, route message menus to the phone variant, and attach tap and long-press handling to
 * attachments, while the drop modifiers return the modifier unchanged.
 */
package com.zenmerex.app.ui.chat

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.OpenableColumns
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.voice.AndroidTalkKeeper
import com.zenmerex.app.core.voice.VoiceFile
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.io.use
import kotlin.io.writeText

/**
 * Supplies content with a rich-selection clipboard and a toolbar that offers quoting, replacing
 * both composition locals for everything inside.
 */
@Composable
fun QuoteSelection(onQuote: (String) -> Unit, content: @Composable () -> Unit) {
    val view = LocalView.current
    val clipboard = rememberRichSelectionClipboard()
    val quote by rememberUpdatedState(onQuote)
    // The toolbar is rebuilt only when view or clipboard change. Its lambda reads the
    // updated-state `quote`, so a new onQuote takes effect without recreating the toolbar.
    val toolbar = remember(view, clipboard) {
        QuoteTextToolbar(view, clipboard) { quote(it) }
    }
    CompositionLocalProvider(
        LocalClipboard provides clipboard,
        LocalTextToolbar provides toolbar,
        content = content,
    )
}

/**
 * Launchers must be registered during composition, so all of them are created here on every call.
 * The state holders below carry data from a launch to its later result callback.
 */
@Composable
internal fun rememberChatPlatform(controller: ChatController): ChatPlatform {
    val context = LocalContext.current
    // Holds the File the camera writes to, set by takePhoto just before launching.
    val cameraUriRef = remember { mutableStateOf<File?>(null) }
    // Markdown waiting for the user to pick a save location, consumed by the saveExport callback.
    val pendingExport = remember { mutableStateOf<String?>(null) }
    // Callback of the pending pickVoiceFile call.
    val voicePickRef = remember { mutableStateOf<((String, ByteArray) -> Unit)?>(null) }
    // Action to run once the voice-talk microphone request is answered.
    val pendingAfterPermission = remember { mutableStateOf<(() -> Unit)?>(null) }

    // Allows at most 10 items. A cancelled picker yields an empty list, so nothing is added.
    val pickPhotos = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(10),
    ) { uris ->
        if (uris.isNotEmpty()) controller.addUris(context, uris)
    }
    val pickFiles = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isNotEmpty()) controller.addUris(context, uris)
    }
    // A true result is not taken alone: the file must also be non-empty before it is attached as a
    // JPEG.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = cameraUriRef.value ?: return@rememberLauncherForActivityResult
        if (ok && file.length() > 0L) controller.addFile(file, file.name, "image/jpeg")
    }
    val pickVoice = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        val pick = voicePickRef.value
        // Cleared before the null checks, so a cancelled pick also drops the stored callback.
        voicePickRef.value = null
        if (uri == null || pick == null) return@rememberLauncherForActivityResult
        runCatching {
            // Takes the display name from the first row. If the query returns null or no rows, the
            // fixed fallback name is used.
            val name = context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: "Голос"
            val bytes = context.contentResolver.openInputStream(uri)
                ?.use { input ->
                    val out = java.io.ByteArrayOutputStream()
                    // Copies in 64 KiB chunks, stopping at end of stream when read returns a
                    // negative count.
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        // The limit is checked after each chunk, so reading stops as soon as the
                        // total passes 8 MiB. For example, 128 full chunks reach exactly 8,388,608
                        // bytes and pass, but a 129th makes 8,454,144 and throws. The failure
                        // handler then reports the error.
                        if (out.size() > 8 * 1024 * 1024) error("Запись больше 8 МБ — нужна на 3–30 секунд")
                    }
                    out.toByteArray()
                }
                ?: error("нет доступа к файлу")
            // Приводим запись к WAV; если не вышло, отправляем исходные байты.
            val wav = VoiceFile.asWav(bytes, File(context.cacheDir, "voice-pick.tmp"))
            // The pair carries the WAV bytes when conversion succeeded, otherwise the original
            // bytes under the same name.
            name to (wav ?: bytes)
        }.onSuccess { (name, wav) ->
            pick(name, wav)
        }.onFailure {
            controller.emit(ErrorText.of(it, "Не удалось прочитать файл"))
        }
    }
    // Dictation permission result: on grant, dictation starts directly, without any stored action.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) controller.startDictation()
        else controller.emit("Без доступа к микрофону диктовка недоступна")
    }
    // A separate launcher from dictation, so each request knows what to do afterwards. Here the
    // action stored by withMicrophone runs.
    val requestTalkPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val action = pendingAfterPermission.value
        pendingAfterPermission.value = null
        if (granted) action?.invoke()
        else controller.emit("Без доступа к микрофону разговор голосом недоступен")
    }
    val saveExport = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/markdown"),
    ) { uri ->
        val content = pendingExport.value
        pendingExport.value = null
        // A cancelled save gives a null uri and ends silently, with no message.
        if (uri == null || content == null) return@rememberLauncherForActivityResult
        runCatching {
            // A null output stream is turned into an error, so it reaches the failure message.
            context.contentResolver.openOutputStream(uri)?.use {
                it.write(content.toByteArray(Charsets.UTF_8))
            } ?: error("нет доступа")
        }.onSuccess {
            controller.emit("Сохранено")
        }.onFailure {
            controller.emit("Не удалось сохранить: ${ErrorText.of(it)}")
        }
    }

    // Remembered per controller and context. The object captures the launchers and state holders
    // of this composition.
    return remember(controller, context) {
        object : ChatPlatform {
            override val hasCamera = true
            override val canShareExport = true

            override fun pickPhotos() {
                pickPhotos.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
                )
            }

            override fun pickFiles() {
                pickFiles.launch(arrayOf("*/*"))
            }

            /**
             * Each call makes a new timestamped file under cache/camera. It is exposed to the
             * camera app through a content URI with authority `<package>.files`. Any exception
             * from launch is reported as the camera being unavailable.
             */
            override fun takePhoto() {
                val dir = File(context.cacheDir, "camera").apply { mkdirs() }
                val file = File(dir, "photo-${System.currentTimeMillis()}.jpg")
                cameraUriRef.value = file
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                runCatching { takePhoto.launch(uri) }
                    .onFailure { controller.emit("Камера недоступна") }
            }

            override fun pasteFile() {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Only the first clip item is used, and only its URI. A plain-text clip has no URI
                // and gets the notice.
                val uri = clipboard.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
                if (uri == null) {
                    controller.emit("В буфере нет файла или изображения")
                    return
                }
                controller.addUris(context, listOf(uri))
            }

            /**
             * If permission is missing, the request is launched, and its callback starts dictation
             * on grant.
             */
            override fun startMic() {
                val granted = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO,
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) controller.startDictation()
                else requestPermission.launch(Manifest.permission.RECORD_AUDIO)
            }

            // Держим экран включённым, пока об этом просят.
            override fun keepScreenOn(on: Boolean) {
                // Does nothing when the context is not an Activity, because no window is
                // available.
                val window = (context as? Activity)?.window ?: return
                if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

            // Микрофон спрашиваем только перед разговором голосом; действие выполнится после согласия.
            override fun withMicrophone(then: () -> Unit) {
                val granted = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO,
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    then()
                } else {
                    // Only one action can wait. A second call before the answer replaces the
                    // first.
                    pendingAfterPermission.value = then
                    requestTalkPermission.launch(Manifest.permission.RECORD_AUDIO)
                }
            }

            // Разрешение на показ поверх других окон.
            override fun overlayAllowed(): Boolean? = AndroidTalkKeeper.overlayAllowed(context)

            override fun askOverlay() = AndroidTalkKeeper.askOverlay(context)

            override fun pickVoiceFile(onPicked: (String, ByteArray) -> Unit) {
                voicePickRef.value = onPicked
                runCatching {
                    pickVoice.launch(arrayOf("audio/wav", "audio/x-wav", "audio/mpeg", "audio/*"))
                }.onFailure {
                    controller.emit("Не открылся выбор файла")
                }
            }

            override fun copyText(label: String, text: String) {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText(label, text))
            }

            /**
             * The markdown is held until the document result arrives. The name is only the
             * suggested file name.
             */
            override fun saveExport(name: String, markdown: String) {
                pendingExport.value = markdown
                saveExport.launch(name)
            }

            override fun shareExport(name: String, title: String, markdown: String) {
                runCatching {
                    val dir = File(context.cacheDir, "exports").apply { mkdirs() }
                    // Earlier exports are deleted first, so only the newest file stays in
                    // cache/exports.
                    dir.listFiles()?.forEach { it.delete() }
                    val file = File(dir, name)
                    file.writeText(markdown)
                    val uri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.files",
                        file,
                    )
                    // The stream is set both as an extra and as clipData, and the read-grant flag
                    // lets the receiving app open the content URI.
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/markdown"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_SUBJECT, title)
                        clipData = ClipData.newRawUri(name, uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(Intent.createChooser(intent, "Экспорт чата"))
                }.onFailure {
                    controller.emit("Не удалось поделиться: ${ErrorText.of(it)}")
                }
            }

            /**
             * Always reports that nothing was pasted from here.
             */
            override fun pasteFromClipboard(): Boolean = false
        }
    }
}

/**
 * When disabled, content renders with neither the bubble nor the toolbar override. When enabled,
 * the bubble is composed before the content that uses the formatting toolbar.
 */
@Composable
fun FormattingHost(
    toolbar: FormattingToolbar,
    enabled: Boolean,
    formatting: Boolean,
    onFormat: ((TextFieldValue) -> TextFieldValue) -> Unit,
    content: @Composable () -> Unit,
) {
    if (!enabled) {
        content()
        return
    }
    FormattingBubble(toolbar, onFormat, formatting)
    CompositionLocalProvider(LocalTextToolbar provides toolbar, content = content)
}

@Composable
fun MessageMenuArea(
    actions: List<MessageAction>,
    modifier: Modifier,
    selectable: Boolean,
    reactions: ReactionPick?,
    onAsk: ((String) -> Unit)?,
    body: MessageBody?,
    content: @Composable () -> Unit,
) {
    // Forwards to the phone menu; selectable and onAsk are not passed on.
    PhoneMessageMenuArea(actions, modifier, reactions, body, content)
}

// Перетаскивания файлов здесь нет: модификатор возвращается без изменений.
@Composable
fun Modifier.chatFileDrop(
    controller: ChatController,
    onHover: (FileDrop.State) -> Unit,
): Modifier = this

/**
 * Like chatFileDrop, returns the modifier unchanged and never calls its callbacks.
 */
@Composable
fun Modifier.attachmentDrop(
    onSources: (List<AttachmentSource>, Boolean) -> Unit,
    onNotice: (String) -> Unit,
    onHover: (FileDrop.State) -> Unit,
): Modifier = this

/**
 * Renders content only; the actions provider is never called.
 */
@Composable
fun AttachmentOwnMenu(
    actions: (() -> List<MessageAction>)?,
    content: @Composable () -> Unit,
) {
    content()
}

/**
 * Three cases. Without an attachment menu, it is at most a plain click. With onOpen, one combined
 * clickable handles tap, double tap and long press. Otherwise raw gestures are used. Actions come
 * from rememberUpdatedState, so the list is built at press time from the latest provider.
 */
@Composable
fun Modifier.attachmentClicks(
    onOpen: (() -> Unit)?,
    label: String,
    actions: () -> List<MessageAction>,
): Modifier {
    val menu = LocalAttachmentMenu.current
    val take by rememberUpdatedState(actions)
    if (menu == null) {
        return if (onOpen != null) clickable(onClickLabel = label, onClick = onOpen) else this
    }
    val react = menu.react
    if (onOpen != null) {
        return combinedClickable(
            onClickLabel = label,
            onLongClickLabel = "Меню сообщения",
            onLongClick = { menu.open(take()) },
            onDoubleClick = react,
            hapticFeedbackEnabled = false,
            onClick = onOpen,
        )
    }
    // Без действия открытия: двойное касание — реакция, долгое — меню.
    val doubleTap by rememberUpdatedState(react)
    // Keyed on whether a reaction exists, so the gesture detector restarts when double tap must be
    // turned on or off.
    return pointerInput(menu, react != null) {
        detectTapGestures(
            onDoubleTap = if (react != null) { { _ -> doubleTap?.invoke() } } else null,
            onLongPress = { menu.open(take()) },
        )
    }.semantics {
        // Gives accessibility services the same long-press menu that touch gets, and returns true
        // to report it handled.
        onLongClick("Меню сообщения") {
            menu.open(take())
            true
        }
    }
}
