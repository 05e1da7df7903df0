/*
 * Runs one spoken conversation with a computer found by node. It opens the talk over RPC, starts
 * the microphone and speaker through audio, then runs five loops until the talk ends. hear turns
 * microphone pieces from micParts into phrases with the endpointer, decides whether speech over
 * the assistant's voice is a person or echo, and queues phrases on outgoing for sendPhrases. poll
 * long-polls the computer's events, and their Say sounds go through sounds to play, which writes
 * them to the speaker in 100 ms parts, while heartbeat reports what plays and whether someone is
 * heard, woken early through beat. Playback state (writtenFrames, written, streamSamples) is
 * shared under the output, written and gate locks, and bumping generation makes any in-flight
 * write stale; ended, release and close close the channels, which ends every loop.
 */
package com.zenmerex.app.core.voice

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.sync.RpcException
import java.util.concurrent.CancellationException
import kotlin.math.pow
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Every setting lives in a MutableStateFlow exposed read-only; the constructor values of fillers,
 * bargeIn, micMode, echoCanceller, endSilenceMs and continueMs only seed those flows, and the
 * loops read the flows later.
 */
class Talk(
  internal val client: HappierClient,
  private val node: suspend () -> Pair<String, String>?,
  private val none: () -> String,
  private val sessionId: String,
  private val audio: TalkAudio,
  private val scope: CoroutineScope,
  private val voiceId: String?,
  private val seed: Int?,
  private val stress: Boolean = true,
  fillers: TalkFillers,
  bargeIn: Boolean,
  micMode: TalkAudio.MicMode = TalkAudio.MicMode.Clean,
  private val terms: String? = null,
  echoCanceller: Boolean = false,
  endSilenceMs: Int = 1500,
  continueMs: Int = 2000,
  private val screen: () -> String? = { null },
  private val shot: (suspend () -> TalkShot?)? = null,
  private val onlyMe: Boolean = false,
  private val longPhraseHintMs: Long = LONG_PHRASE_HINT_MS,
) {
  // Starts at Connecting and is moved by fail, showPhase, ended and close; showPhase never
  // overwrites Ended or Unavailable.
  private val _phase = MutableStateFlow<MachineTalk.Phase>(MachineTalk.Phase.Connecting)
  val phase: StateFlow<MachineTalk.Phase> = _phase

  // The phase the computer reports, kept apart from our own "hearing" state.
  @Volatile private var nodePhase: MachineTalk.Phase = MachineTalk.Phase.Connecting

  private val _lines = MutableStateFlow<List<TalkLine>>(emptyList())
  val lines: StateFlow<List<TalkLine>> = _lines

  internal val _notice = MutableStateFlow<String?>(null)
  val notice: StateFlow<String?> = _notice

  private val _voice = MutableStateFlow<String?>(null)
  val voice: StateFlow<String?> = _voice

  private val _heard = MutableStateFlow<String?>(null)
  val heard: StateFlow<String?> = _heard

  private val _info = MutableStateFlow<TalkAudio.Info?>(null)
  val info: StateFlow<TalkAudio.Info?> = _info

  private val _fillers = MutableStateFlow(fillers)
  val fillers: StateFlow<TalkFillers> = _fillers

  private val _bargeIn = MutableStateFlow(bargeIn)
  val bargeIn: StateFlow<Boolean> = _bargeIn

  private val _mic = MutableStateFlow(micMode)
  val mic: StateFlow<TalkAudio.MicMode> = _mic

  private val _echo = MutableStateFlow(echoCanceller)
  val echoCanceller: StateFlow<Boolean> = _echo

  private val _endSilence = MutableStateFlow(endSilenceMs)
  val endSilence: StateFlow<Int> = _endSilence

  private val _continue = MutableStateFlow(continueMs)
  val continueWindow: StateFlow<Int> = _continue

  // Whether the computer keeps the conversation open after an answer.
  private val _continues = MutableStateFlow(false)
  val continues: StateFlow<Boolean> = _continues

  // Whether the computer listens only to its owner, as told when the talk started.
  private val _listensToMe = MutableStateFlow<Boolean?>(null)
  val listensToMe: StateFlow<Boolean?> = _listensToMe

  private val _whyNotOnlyMe = MutableStateFlow<String?>(null)
  val whyNotOnlyMe: StateFlow<String?> = _whyNotOnlyMe

  private val _voiceBarge = MutableStateFlow(VoiceBarge.Any)
  val voiceBarge: StateFlow<VoiceBarge> = _voiceBarge

  // While muted, microphone pieces are drained instead of heard.
  private val _muted = MutableStateFlow(false)
  val muted: StateFlow<Boolean> = _muted

  // Serializes microphone switches.
  private val micLock = Mutex()

  // The coroutine launched by start; close cancels and joins it before sending the end request.
  private var job: Job? = null

  // Empty until talk() takes it from node(); every machine RPC addresses this id.
  internal var machineId: String = ""
    private set
  var machineName: String = "компьютер"
    private set
  // Set only after the start RPC succeeds and the computer accepts phrases; control, itsMe and
  // sendScreen send nothing while it is null.
  private var talkId: String? = null

  // Unbounded, so the microphone callback's trySend never drops a piece; hear() is its only
  // reader.
  private val micParts = Channel<MicPiece>(Channel.UNLIMITED)

  // Say events from poll waiting for play(); silence() drains it and ended() cancels it.
  private val sounds = Channel<MachineTalk.Event.Say>(Channel.UNLIMITED)

  // Phrases built by send(), taken one at a time and in order by sendPhrases().
  private val outgoing = Channel<Outgoing>(Channel.UNLIMITED)

  // Wakes the heartbeat early; conflated so that it never falls behind.
  private val beat = Channel<Unit>(Channel.CONFLATED)

  // Seeded with the constructor's endSilenceMs; hear() copies the current endSilence value into it
  // before each piece, so setEndSilence takes effect on the next piece.
  private val endpointer = TalkEndpointer(endSilenceMs)

  // Fed from both sides: write() records what goes to the speaker and hear() records microphone
  // frames while the speaker sounds; its personFrom tells where a person began over the voice.
  // Every access holds the gate's own monitor.
  private val gate = EchoGate()

  // Pieces written to the speaker: (say index, start in writtenFrames, frames).
  private val written = ArrayList<Triple<Int, Long, Int>>()
  val devices: TalkDevices? get() = audio.devices
  val echoAlways: Boolean get() = audio.echoAlways
  // Frames queued for the current stream, counting the lead-in pad; zero means nothing is playing,
  // which sounding(), playing() and heartbeat rely on.
  @Volatile private var writtenFrames = 0L
  // Samples actually passed through write() since the stream last restarted, changed under the
  // gate lock; playhead() reports no playhead while it is zero.
  @Volatile private var streamSamples = 0L
  // Time of the last local stop; Say events are dropped for STOPPED_HOLD_MS after it, and User and
  // Stop events set it to zero so nothing is dropped.
  @Volatile private var stoppedAt = 0L
  // With playRate, lets playing() estimate the playback position from wall time without asking the
  // player.
  @Volatile private var playStartedAt = 0L
  @Volatile private var playRate = 24000
  // Rate of the last chunk written; microphone pieces are tagged with it, and a new stream at
  // another rate restarts the player.
  @Volatile private var streamRate = 24000

  // When the speaker last went quiet; its echo still lingers for a moment after.
  @Volatile private var quietSince = 0L

  // Bumped whenever output is dropped, so that stale writes are ignored.
  @Volatile private var generation = 0

  // Set by close(); it stops the waiting loops in switchOnRecognition and switchOnVoice.
  @Volatile internal var closed = false

  private val _voiceSounds = MutableStateFlow(false)
  val voiceSounds: StateFlow<Boolean> = _voiceSounds

  // Added to every task this class launches, so a failure in one is logged with the tag Talk.
  private val guard = CoroutineExceptionHandler { _, e -> AppLog.w("Talk", "a talk task failed", e) }

  // The mic mode and echo setting actually open, set only after the microphone started; null
  // before that and after release, which makes applyMic do nothing.
  @Volatile private var micOn: Pair<TalkAudio.MicMode, Boolean>? = null
  private var person = false // the phrase being heard is a person's, not the speaker's echo
  // The owner check in progress, or null; written from hear() and from the RPC coroutine through
  // verdict, hence volatile.
  @Volatile private var checking: Check? = null
  // Frame count before which no new owner check may start, set RECHECK_FRAMES past the end of the
  // last one.
  private var checkFrom = 0L

  // Kept so that close() can cancel a remedy that is still switching things on.
  private var remedyJob: Job? = null
  internal val _remedy = MutableStateFlow<Remedy?>(null)
  val remedy: StateFlow<Remedy?> = _remedy

  private val _unavailable = MutableStateFlow<String?>(null)
  val unavailable: StateFlow<String?> = _unavailable
  // Counts phrases handed to send(); each phrase takes the next number from 1, and the heartbeat
  // reports the count.
  private var phrasesSent = 0
  // Whether the speaker was sounding on the previous microphone piece, so hear() can tell when it
  // starts and stops.
  private var wasSounding = false
  // Endpointer frame count around when the speaker stopped sounding; speech that goes on from here
  // can show that a phrase begun over the voice is a person's.
  private var quietFrom = 0L
  private var overVoice = false     // the current phrase began while the voice was sounding
  // True while a person's phrase is being heard; the heartbeat reports it and showPhase shows
  // Hearing over the computer's phase.
  @Volatile private var hearing = false
  // Never reset, so the long-phrase hint is shown at most once per talk.
  private var longHinted = false
  private var missing: String? = null // "no_stt" or "no_tts" when a remedy can be offered

  // True while the device needs echo cancellation and it is off; voice barge-in and owner checks
  // are skipped then.
  @Volatile private var echoMissing = false
  // Lock for the player and the stream counters: generation changes and stream starts happen under
  // it.
  private val output = Any()

  fun start() {
    // The talk runs on IO in the given scope; whether it returns, fails or is cancelled, release()
    // below runs.
    job = scope.launch(Dispatchers.IO + guard) {
      try {
        talk()
      } catch (e: CancellationException) {
        // Cancellation is rethrown so close() can cancel the job; only other failures are shown as
        // a broken talk.
        throw e
      } catch (e: Exception) {
        AppLog.w("Talk", "the talk broke", e)
        runCatching { ended("Разговор прервался из-за сбоя — начните его снова") }
        talkId?.let { id ->
          withContext(NonCancellable) {
            // Sent under NonCancellable so the computer is told to end even while the job is being
            // cancelled; its failure is ignored.
            runCatching { client.machineRpc(machineId, "zenmerex.talk.end", jsonOf("talkId" to id), 10_000L) }
          }
        }
      } finally {
        // Releases the microphone, speaker and queues even on cancellation.
        withContext(NonCancellable) { release() }
      }
    }
  }

  // Opens the talk, starts audio and runs the loops; it returns when poll returns, and each early
  // return leaves the phase Unavailable or Ended.
  private suspend fun talk() {
    val found = node()
    if (found == null) {
      // No computer: the text from none() becomes both the notice and the unavailable message.
      _notice.value = none()
      _unavailable.value = _notice.value
      _phase.value = MachineTalk.Phase.Unavailable
      return
    }
    machineId = found.first
    machineName = found.second
    // Settings are captured before the start RPC; setters called during it cannot send controls
    // because talkId is still null, so any difference is sent after it.
    val fillers = _fillers.value
    val bargeIn = _bargeIn.value
    val continueMs = _continue.value
    val opened = try {
      client.machineRpc(machineId, "zenmerex.talk.start", jsonOf(
        "sessionId" to sessionId,
        "voiceId" to voiceId,
        "seed" to seed,
        "stress" to stress,
        "fillers" to fillersWire(_fillers.value),
        "bargeIn" to _bargeIn.value,
        "terms" to terms,
        "continueMs" to _continue.value,
        "screens" to (shot != null),
        "onlyMe" to onlyMe,
      ), 30_000L)
    } catch (e: CancellationException) {
      throw e
    } catch (e: RpcException) {
      // A computer without the method runs an older version.
      fail(if (!MachineRetry.lacks(e)) null else "old_node")
      return
    } catch (e: Exception) {
      fail(null)
      return
    }
    // The id counts only when ok is true; otherwise the talk fails with the reply's errorCode, or
    // no_chat when there is none.
    val id = opened["talkId"].str?.takeIf { opened["ok"].bool == true }
    if (id == null) {
      fail(opened["errorCode"].str ?: "no_chat")
      return
    }
    // A computer that cannot take phrases is too old for this talk.
    if (opened["phrases"].bool != true) {
      // The talk the computer already opened is ended before reporting, with errors ignored.
      runCatching {
        client.machineRpc(machineId, "zenmerex.talk.end", jsonOf("talkId" to id), 10_000L)
      }
      fail("old_node")
      return
    }
    talkId = id
    // When a flag is missing, continues becomes false, listensToMe stays null and barge falls back
    // to Any.
    _continues.value = opened["continues"].bool == true
    _listensToMe.value = opened["onlyMe"].bool
    _whyNotOnlyMe.value = opened["onlyMeWhy"].str
    _voiceBarge.value = when (opened["barge"].str) {
      "owner" -> VoiceBarge.Owner
      "tap" -> VoiceBarge.Tap
      else -> VoiceBarge.Any
    }
    AppLog.i("Talk", "talk $id on $machineName")
    // Settings changed while the talk was starting are sent now.
    if (_fillers.value != fillers) control("fillers", fillersWire(_fillers.value))
    if (_bargeIn.value != bargeIn) control("bargeIn", _bargeIn.value)
    if (_continue.value != continueMs) control("continueMs", _continue.value)
    // close() may have ended the talk during the start RPC; then the microphone is not opened.
    if (_phase.value == MachineTalk.Phase.Ended) return
    val info = try {
      val mic0 = _mic.value to _echo.value
      // Each captured buffer becomes a MicPiece with the current playhead and the muted flag at
      // capture time, so hear() handles muting piece by piece.
      audio.start(mic0.first, mic0.second) { pcm ->
        micParts.trySend(MicPiece(pcm, playhead(), streamRate, muted = _muted.value))
      }.also { micOn = mic0 }
    } catch (e: Exception) {
      // A TalkSoundException's message is shown as it is; any other failure gets a generic
      // message.
      val why = (e as? TalkSoundException)?.message
        ?: "Микрофон не открылся: ${e.message ?: "занят другим приложением"}"
      _notice.value = why
      _phase.value = MachineTalk.Phase.Ended
      // The computer is told to end this talk even when cancellation is under way.
      withContext(NonCancellable) {
        runCatching { client.machineRpc(machineId, "zenmerex.talk.end", jsonOf("talkId" to id), 10_000L) }
      }
      return
    }
    _info.value = info
    // Warns at once if the device needs echo cancellation that the opened microphone lacks.
    noEcho(_info.value)
    audio.onInterrupted { why ->
      // null: the output was rebuilt, the talk goes on.
      if (why != null) ended("Разговор прервался: $why") else restartOutput()
    }
    // micOn is set by now, so this applies any mic or echo change made while the microphone was
    // opening.
    applyMic()
    // poll runs on this coroutine; when it returns, the four other loops are cancelled so
    // coroutineScope can complete.
    coroutineScope {
      launch { hear() }
      launch { sendPhrases(id) }
      launch { heartbeat(id) }
      launch { play() }
      poll(id)
      coroutineContext.cancelChildren()
    }
  }

  // Marks the talk unavailable with texts MachineTalk builds for code, and offers a remedy only
  // for no_stt and no_tts; other codes and null give no offer.
  private fun fail(code: String?) {
    AppLog.w("Talk", "talk unavailable on $machineName: $code")
    _notice.value = MachineTalk.unavailable(code, machineName)
    _unavailable.value = MachineTalk.faceWords(code, machineName)
    _phase.value = MachineTalk.Phase.Unavailable
    val remediable = code?.takeIf { it == "no_stt" || it == "no_tts" }
    // Kept for applyRemedy, which does nothing unless this is set.
    missing = remediable
    _remedy.value = when (remediable) {
      "no_stt" -> Remedy("Включить распознавание на «$machineName»")
      "no_tts" -> Remedy("Включить озвучку на «$machineName»")
      else -> null
    }
  }

  /** Switches on what the computer lacks for the talk, then calls [onReady]. */
  fun applyRemedy(onReady: () -> Unit) {
    val why = missing ?: return
    val offer = _remedy.value ?: return
    // busy is set before launching, so a second tap while a remedy runs does nothing.
    if (offer.busy) return
    _remedy.value = offer.copy(busy = true)
    _notice.value = if (why == "no_stt") "Включаю распознавание речи на компьютере «$machineName»…"
      else "Включаю озвучку на компьютере «$machineName»…"
    remedyJob = scope.launch(Dispatchers.IO + guard) { applyRemedy(why, onReady) }
  }

  internal suspend fun switchOnRecognition(): Boolean {
    // Polls every 1.5 s while the state is Downloading, showing the status as the notice, until
    // close() sets closed; returns true only on Ready, otherwise the last status message stays as
    // the notice.
    var status = MachineStt.enable(client, machineId)
    while (status.state == MachineStt.State.Downloading && !closed) {
      _notice.value = MachineStt.message(status, machineName)
      delay(1500)
      status = MachineStt.status(client, machineId)
    }
    if (status.state == MachineStt.State.Ready) return true
    _notice.value = MachineStt.message(status, machineName)
    return false
  }

  internal suspend fun switchOnVoice(): Boolean {
    // Same as switchOnRecognition, but polls every 3 s while the state is Preparing.
    var status = MachineTts.enable(client, machineId)
    while (status.state == MachineTts.State.Preparing && !closed) {
      _notice.value = MachineTts.message(status, machineName)
      delay(3000)
      status = MachineTts.status(client, machineId)
    }
    if (status.state == MachineTts.State.Ready) return true
    _notice.value = MachineTts.message(status, machineName)
    return false
  }

  private fun playhead(): Long? {
    // No playhead until something was written in this stream; after that, the player's own count
    // of played frames.
    if (streamSamples == 0L) return null
    return audio.player.playedFrames()
  }

  // The speaker is playing, or its echo may still be in the room.
  private fun sounding(): Boolean =
    writtenFrames > 0L || System.currentTimeMillis() < quietSince + ECHO_TAIL_MS

  /** Feeds microphone pieces to the endpointer and sends the phrases it finds. */
  internal suspend fun hear() {
    // Runs until micParts is closed; after the talk ends, remaining pieces are drained and
    // ignored.
    for (part in micParts) {
      if (_phase.value == MachineTalk.Phase.Ended) continue
      if (part.muted) {
        // Muting ends what was being said: it is sent, unless it was only heard over the voice.
        if (endpointer.speaking || hearing) {
          // The phrase is cut and sent only if it is a person's or began in quiet; speech only
          // heard over the voice is dropped with reset().
          val who = if (endpointer.speaking && (person || !overVoice)) endpointer.cut()
            else { endpointer.reset(); null }
          who?.let { send(it, overVoice) }
          overVoice = false
          person = false
          synchronized(gate) { gate.clear() }
        }
        if (hearing) {
          hearing = false
          beat.trySend(Unit)
          showPhase()
        }
        // Removes the long-phrase hint only if it is still the notice, leaving any newer notice
        // alone.
        _notice.compareAndSet(LONG_PHRASE_HINT, null)
        continue
      }
      endpointer.endSilenceMs = _endSilence.value
      val sounding = sounding()
      // Tells the endpointer whether the room holds the speaker's sound during this piece.
      endpointer.roomHeld = sounding
      val r = endpointer.push(part.samples)
      // The gate is fed only while the speaker sounds and no owner check runs, and it is cleared
      // when sounding starts so older frames do not count.
      if (sounding && checking == null) {
        if (!wasSounding) synchronized(gate) { gate.clear() }
        // Samples per 20 ms frame.
        val step = part.rate / 50
        // Each frame gets an estimated playhead: the piece's head stands for its last frame and
        // earlier frames step back one frame each, so head 10000, three frames and step 480 at 24
        // 000 Hz give 9040, 9520 and 10000. The level is passed as 10^(level/10), so 20 becomes
        // 100.0.
        synchronized(gate) {
          for (i in r.voiced.indices) gate.heard(
            r.firstFrame + i, 10.0.pow(r.levels[i] / 10.0),
            r.voiced[i], r.pitched[i],
            part.head?.let { maxOf(0L, it - (r.voiced.size - 1 - i).toLong() * step) },
            part.rate,
          )
        }
      } else if (wasSounding) quietFrom = endpointer.framesFed
      // Nothing is spoken and no phrase started, so a person the gate found earlier no longer
      // applies.
      if (!endpointer.speaking && !r.started) synchronized(gate) {
        if (gate.personFrom != null) gate.clear()
      }
      // A new phrase counts as a person's at once only if it began while the speaker was quiet.
      if (r.started) {
        overVoice = sounding
        person = !sounding
      }
      // The voice started while a person was already speaking.
      if (sounding && !wasSounding && endpointer.speaking && person && byVoice()
        && !echoMissing && spokeJustNow()) {
        // The check starts at the phrase start but at most CHECK_FRAMES back: phraseStart 40 with
        // framesFed 100 gives 75.
        val from = endpointer.phraseStart
        interruptBy(maxOf(from ?: 0L, endpointer.framesFed - CHECK_FRAMES))
      }
      wasSounding = sounding
      // With voice barge-in off or tap-only, or echo cancellation missing, speech over the voice
      // cannot stop it.
      if (sounding && (!byVoice() || echoMissing)) {
        // The voice cannot be interrupted by voice: what is heard over it is dropped.
        endpointer.reset(); overVoice = false; person = false
      } else if (endpointer.speaking && overVoice && !person) {
        // Is what began over the voice a person?
        val exact = synchronized(gate) { gate.personFrom }
        // The gate found a person mid-phrase: the phrase keeps 16 frames before that point, and
        // the voice is interrupted from there.
        if (sounding && exact != null) {
          person = true
          endpointer.trimBefore(exact - 16L)
          interruptBy(exact)
        } else if (!sounding && endpointer.voicedSince(quietFrom) >= GOES_ON_MS
          && endpointer.pitchedSince(quietFrom) >= GOES_ON_PITCHED_MS) {
          // Speech went on after the voice stopped.
          person = true
          // The phrase keeps 16 frames before the point where the voice went quiet.
          endpointer.trimBefore(quietFrom - 16L)
        }
      }
      // In Owner mode this runs on every piece, to start, advance or end the owner check.
      if (_voiceBarge.value == VoiceBarge.Owner) checkOwner(sounding, r.phrase)
      r.phrase?.let {
        // A phrase over the voice that never proved to be a person's is logged and dropped.
        val over = overVoice
        if (over && !person) AppLog.i("Talk", "a phrase over the voice: not sent (${it.voicedMs} ms of voice)")
        else send(it, over)
        // A cut phrase goes on, so its flags carry over, and overVoice survives only while the
        // speaker still sounds.
        if (!it.cut) { overVoice = false; person = false }
        else overVoice = overVoice && sounding
      }
      val now = endpointer.speaking && person
      // A change in hearing wakes the heartbeat at once and updates the shown phase.
      if (now != hearing) { hearing = now; beat.trySend(Unit); showPhase() }

      // A phrase that never ends in a noisy room: suggest ending it by hand.
      if (now && !sounding) {
        // Frames are 20 ms, so with the default 15 000 ms the hint appears after 750 frames of one
        // phrase heard in quiet.
        if (!longHinted && (endpointer.framesFed - (endpointer.phraseStart ?: endpointer.framesFed))
          * 20L >= longPhraseHintMs
        ) {
          longHinted = true
          _notice.value = LONG_PHRASE_HINT
        }
      } else _notice.compareAndSet(LONG_PHRASE_HINT, null)
    }
  }

  // Warns once when the device always needs echo cancellation but it is not running.
  private fun noEcho(info: TalkAudio.Info?) {
    // The notice is set only on the change to missing, so repeated calls do not repeat it;
    // echoMissing follows every call.
    val now = audio.echoAlways && info != null && !info.echoCanceller
    if (now && !echoMissing) _notice.value = NO_ECHO
    echoMissing = now
  }

  // Voiced and pitched speech in the last 16 frames.
  private fun spokeJustNow(): Boolean {
    val e = endpointer
    // 16 frames of 20 ms cover the last 320 ms; both the voiced and the pitched amount must reach
    // their floor.
    return e.voicedSince(e.framesFed - 16L) >= 100
      && e.pitchedSince(e.framesFed - 16L) >= 60
  }

  // Barge-in must be on, and the computer must not allow interrupting by tap only.
  private fun byVoice(): Boolean = _bargeIn.value && _voiceBarge.value != VoiceBarge.Tap

  /**
   * A person speaks over the voice. Unless only the owner may interrupt, the voice stops;
   * otherwise it gets quieter while the computer checks whose voice it is.
   */
  private fun interruptBy(from: Long) {
    if (_voiceBarge.value != VoiceBarge.Owner) { barge(); return }
    if (checking != null) return
    checking = Check(from = from, at = System.currentTimeMillis())
    // The voice stays at DUCK_GAIN until verdict, silence or checkOwner sets gain 1 again.
    audio.player.gain(DUCK_GAIN)
    AppLog.i("Talk", "a person over the voice: it is quieter while the computer tells whose voice it is")
  }

  /** Runs the owner check: sends the heard audio and ends or repeats the check on the answer. */
  private fun checkOwner(sounding: Boolean, phrase: TalkEndpointer.Phrase?) {
    var c = checking
    // An answered check that was not the owner ends after CHECK_ROUNDS rounds, or once the voice,
    // the speech or the phrase stops; gain goes back to full.
    if (c != null && c.answered) {
      if (c.round >= CHECK_ROUNDS || !sounding || !endpointer.speaking || phrase != null) {
        checking = null
        audio.player.gain(1f)
        synchronized(gate) { gate.clear() }
        // 15 frames of 20 ms: 300 ms pass before another check may start.
        checkFrom = endpointer.framesFed + RECHECK_FRAMES
        val verdict = if (c.told == false) "not the owner's voice" else "whose voice — not told"
        AppLog.i("Talk", "$verdict: the voice goes on (" + (System.currentTimeMillis() - c.at) + " ms)")
        return
      }
      // Another round on later audio.
      c = Check(maxOf(c.from + CHECK_FRAMES, endpointer.framesFed - CHECK_FRAMES), c.at, round = c.round + 1)
      // The next round starts CHECK_FRAMES after the last one or CHECK_FRAMES before now,
      // whichever is later: from 100 with framesFed 160 gives 135.
      checking = c
    }

    if (c == null) {
      // No check yet: one starts when a person speaks over the voice and the gate knows where they
      // began, unless still inside the recheck pause, where the gate is cleared instead.
      if (sounding && endpointer.speaking && person && _bargeIn.value && !echoMissing) {
        val exact = synchronized(gate) { gate.personFrom }
        if (exact != null) {
          if (endpointer.framesFed < checkFrom) {
            synchronized(gate) { gate.clear() }
            return
          }
          interruptBy(exact)
          return
        }
      }
    } else if (!c.sent && (endpointer.framesFed >= c.from + CHECK_FRAMES
        || phrase != null || !endpointer.speaking)) {
      // The audio is sent once per check, when CHECK_FRAMES passed since from, the phrase ended or
      // the speech stopped.
      c.sent = true
      // PRE_FRAMES before the start are included; from a finished phrase the offset is frames
      // times FRAME samples, so from 115 and firstFrame 100 start at sample 4800.
      val from = c.from - PRE_FRAMES
      val pcm = if (phrase != null)
        phrase.samples.copyOfRange(
          ((from - phrase.firstFrame).coerceAtLeast(0L) * FRAME).toInt().coerceAtMost(phrase.samples.size),
          phrase.samples.size)
      else endpointer.samplesSince(from)
      val tid = talkId
      // Less than MIN_CHECK_FRAMES of audio (3200 samples) or no talk id: the check is answered
      // with no verdict at once.
      if (tid != null && pcm.size >= MIN_CHECK_FRAMES * FRAME) {
        val wav = B64.enc(ImaAdpcm.encodeWav(pcm, 16000))
        // The playback position is taken now, before the RPC, so it matches the audio being
        // checked.
        val playing = playing()
        val check = c
        scope.launch(Dispatchers.IO + guard) {
          // A failed or timed-out request counts as no verdict.
          val owner = try {
            client.machineRpc(machineId, "zenmerex.talk.barge", jsonOf(
              "talkId" to tid,
              "audio" to wav,
              "playing" to playing,
            ), CHECK_RPC_MS)["owner"].bool
          } catch (e: CancellationException) {
            throw e
          } catch (e: Exception) {
            AppLog.w("Talk", "barge check: ${e.message}")
            null
          }
          verdict(check, owner)
        }
        return
      }
      verdict(c, null)
    }
  }

  private fun verdict(c: Check, owner: Boolean?) {
    // A check replaced or ended meanwhile is ignored; identity, not equality, is compared.
    if (checking !== c) return
    // The owner: the voice stops locally through silence(), which also clears the check; no
    // control is sent from here.
    if (owner == true) {
      stoppedAt = System.currentTimeMillis()
      silence()
      AppLog.i("Talk", "the owner over the voice: it stops, ${System.currentTimeMillis() - c.at} ms after they were heard (check ${c.round})")
      return
    }
    // Otherwise the answer is stored, and checkOwner decides on the next piece whether another
    // round runs.
    c.told = owner
    c.answered = true
  }

  /** Stops the voice and tells the computer where it was stopped. */
  private fun barge() {
    // The position is read before silence(), which clears the written pieces and would make
    // playing() return JsonNull; stoppedAt then drops Say events for STOPPED_HOLD_MS.
    val playFrom = playing()
    stoppedAt = System.currentTimeMillis()
    silence()
    control("barge", value = null, playing = playFrom)
    AppLog.i("Talk", "the person over the voice: it stops")
  }

  private fun send(phrase: TalkEndpointer.Phrase, overVoice: Boolean) {
    // Numbers follow the order of sending; a throwing screen() sends null for the screen.
    val n = ++phrasesSent
    val wav = B64.enc(ImaAdpcm.encodeWav(phrase.samples, 16000))
    val endpointMs = phrase.endpointMs
    val floorDb = phrase.floorDb
    val wasCut = phrase.cut
    val shown = runCatching { screen() }.getOrNull()
    // Queued without blocking; the logged length is counted at 16 kHz, so 48 000 samples log as
    // 3000 ms.
    outgoing.trySend(Outgoing(n, wav, endpointMs, floorDb, overVoice, wasCut, shown))
    AppLog.i("Talk", "phrase $n: ${phrase.samples.size * 1000 / 16000} ms (voice ${phrase.voicedMs} ms, pitch ${phrase.pitchedMs} ms" +
      (if (overVoice) ", over the voice" else "") + (if (wasCut) ", cut: goes on" else "") + ")")
  }

  /** Sends phrases in order, one at a time, retrying each a few times. */
  internal suspend fun sendPhrases(id: String) {
    for (o in outgoing) {
      // Counts failures of this phrase only; after PHRASE_TRIES, with a 1 s pause after each, the
      // user is asked to repeat and the next phrase goes.
      var shaken = 0
      while (_phase.value != MachineTalk.Phase.Ended) {
        try {
          // playing and mic are read on each attempt, so a retry reports the current state.
          val r = client.machineRpc(machineId, "zenmerex.talk.phrase", jsonOf(
            "talkId" to id,
            "n" to o.n,
            "audio" to o.wav,
            "endpointMs" to o.endpointMs,
            "floorDb" to o.floorDb,
            "overVoice" to o.overVoice,
            "cut" to o.cut,
            "playing" to playing(),
            "echoCanceller" to _info.value?.echoCanceller,
            "mic" to _mic.value.wire,
            "screen" to o.screen,
          ), 30_000L)
          // no_talk means the computer dropped the talk, which ends it here too; other errors are
          // logged and the phrase is not retried.
          if (r["errorCode"].str == "no_talk") {
            ended("Разговор закончился на компьютере")
            return
          }
          if (r["ok"].bool != true) AppLog.w("Talk", "phrase ${o.n}: ${r["errorCode"].str}")
          break
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          AppLog.w("Talk", "phrase ${o.n}: ${e.message}")
          if (++shaken >= PHRASE_TRIES) {
            _notice.value = "Фраза не дошла до компьютера «$machineName» — скажите ещё раз"
            break
          }
          delay(1_000)
        }
      }
    }
  }

  /**
   * Tells the computer what is playing and whether someone is heard: on every beat while
   * something goes on, and once more when that changes.
   */
  internal suspend fun heartbeat(id: String) {
    // The last state the computer acknowledged, as (playing, hearing); it changes only on a
    // successful reply, so a failed report of a change is retried on the next beat.
    var told = false to false
    while (true) {
      if (_phase.value == MachineTalk.Phase.Ended) return
      val now = (writtenFrames > 0L) to hearing
      // Reports on every beat while playing or hearing, and once more after both stop.
      if (now.first || now.second || now != told) {
        try {
          val r = client.machineRpc(machineId, "zenmerex.talk.audio", jsonOf(
            "talkId" to id,
            "playing" to playing(),
            "hearing" to now.second,
            "sent" to phrasesSent,
            "echoCanceller" to _info.value?.echoCanceller,
            "mic" to _mic.value.wire,
          ), 15_000L)
          if (r["errorCode"].str == "no_talk") {
            ended("Разговор закончился на компьютере")
            return
          }
          told = now
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          AppLog.w("Talk", "heartbeat: ${e.message}")
        }
      }
      // Waits up to BEAT_MS or until beat is signalled; a closed beat channel ends the loop.
      val beaten = withTimeoutOrNull(BEAT_MS) { beat.receiveCatching() }
      if (beaten != null && beaten.isClosed) return
    }
  }

  /**
   * Which said piece is playing now and how far into it, in seconds, estimated from the time
   * playback started; JsonNull when nothing plays.
   */
  private fun playing(): JsonElement {
    if (writtenFrames == 0L) return JsonNull
    // Frames elapsed at playRate: 1500 ms at 24 000 Hz is 36 000 frames, and a negative result is
    // clamped to zero.
    val elapsed = maxOf((System.currentTimeMillis() - playStartedAt) * playRate / 1000L, 0L)
    val say = synchronized(written) {
      // With a 4800-frame pad and two 24 000-frame pieces, elapsed 36 000 falls in the second,
      // which starts at 28 800, so at is 0.3 s.
      written.lastOrNull { elapsed >= it.second && elapsed < it.second + it.third }
        // Still in the lead-in before the first piece: its start.
        ?: written.firstOrNull()?.takeIf { elapsed < it.second }
          ?.let { Triple(it.first, elapsed, 0) }
    } ?: return JsonNull
    return jsonOf(
      "say" to say.first,
      "at" to maxOf(0L, elapsed - say.second).toDouble() / playRate,
    )
  }

  /** Long-polls the computer's events until the talk ends. */
  private suspend fun poll(id: String) {
    // The event cursor; each reply's next replaces it, so the next request asks from there.
    var from = 0
    // Consecutive failures: five in a row end the talk, and any reply resets the count.
    var shaken = 0
    while (true) {
      if (_phase.value == MachineTalk.Phase.Ended) return
      val r = try {
        client.machineRpc(machineId, "zenmerex.talk.events", jsonOf(
          "talkId" to id, "from" to from, "waitMs" to 20_000,
        ), 40_000L)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        if (++shaken >= 5) { ended("Связь с компьютером «$machineName» пропала"); return }
        delay(1_000)
        continue
      }
      // A reply without ok true means the talk is gone on the computer.
      if (r["ok"].bool != true) { ended("Разговор закончился на компьютере"); return }
      for (event in r["events"].arr ?: emptyList()) {
        // Events that MachineTalk cannot parse are skipped.
        MachineTalk.parseEvent(event)?.let { handle(it) }
      }
      r["next"].long?.let { from = it.toInt() }
      shaken = 0
    }
  }

  private fun showPhase() {
    if (_phase.value == MachineTalk.Phase.Ended || _phase.value == MachineTalk.Phase.Unavailable) return
    // Hearing takes precedence; otherwise the computer's last reported phase is shown.
    _phase.value = if (hearing) MachineTalk.Phase.Hearing else nodePhase
  }

  private fun handle(e: MachineTalk.Event) {
    when (e) {
      is MachineTalk.Event.State -> { nodePhase = e.phase; showPhase() }
      is MachineTalk.Event.User -> {
        // The user's phrase arrived, so sound is no longer held back after an earlier stop.
        stoppedAt = 0
        val line = TalkLine("u${e.index}", true, e.text)
        // A phrase claimed as the user's own replaces the line it was shown as.
        val say = e.mine?.let { said -> _lines.value.indexOfFirst { it.other == said } }
          ?.takeIf { it >= 0 }
        _lines.value = if (say != null)
          _lines.value.toMutableList().apply { this[say] = line }
        else _lines.value + line
      }
      is MachineTalk.Event.Other -> _lines.value = _lines.value + TalkLine("o${e.n}", false, e.text, e.n)
      is MachineTalk.Event.Answer -> {
        val line = TalkLine("a${e.key}", false, e.text)
        // Answers are keyed, so a later event with the same key replaces the line in place;
        // otherwise it is appended.
        _lines.value = if (_lines.value.any { it.key == line.key }) _lines.value.map { if (it.key == line.key) line else it } else _lines.value + line
      }
      is MachineTalk.Event.Say -> {
        // Sound that comes shortly after the voice was stopped is dropped.
        if (System.currentTimeMillis() - stoppedAt >= STOPPED_HOLD_MS) sounds.trySend(e)
      }
      is MachineTalk.Event.Stop -> {
        // The computer's stop also clears stoppedAt, so its next sounds play.
        stoppedAt = 0
        silence()
      }
      is MachineTalk.Event.Notice -> _notice.value = e.text
      is MachineTalk.Event.Voice -> _voice.value = e.line
      is MachineTalk.Event.Heard -> _heard.value = e.line
      is MachineTalk.Event.Screen -> sendScreen(e.id)
      is MachineTalk.Event.End -> ended(null)
    }
  }

  /** Drops everything queued or playing and ends any owner check. */
  private fun silence() {
    // Under output, generation moves on so pending writes are dropped, queued sounds are drained,
    // the player stops and the stream counters reset.
    synchronized(output) {
      generation++
      while (sounds.tryReceive().isSuccess) Unit
      audio.player.stop()
      restartStream()
    }
    // An owner check cannot outlive the voice, so full gain comes back.
    if (checking != null) { checking = null; audio.player.gain(1f) }
  }

  private fun restartStream() {
    synchronized(written) { written.clear() }
    // quietSince is set only if something was playing, which starts the echo tail in sounding().
    if (writtenFrames > 0) quietSince = System.currentTimeMillis()
    writtenFrames = 0
    _voiceSounds.value = false
    // streamSamples resets together with the gate, under the same lock write() uses.
    synchronized(gate) { streamSamples = 0; gate.restart() }
  }

  private fun restartOutput() {
    // Like silence(), but keeps queued sounds and any owner check; used when the output was
    // rebuilt or a mic switch touched it.
    synchronized(output) { generation++; audio.player.stop(); restartStream() }
  }

  // Writes one chunk to the speaker unless its generation was dropped meanwhile.
  private fun write(pcm: ShortArray, rate: Int, gen: Int) {
    synchronized(gate) {
      // A chunk from a dropped generation is neither played nor recorded in the gate.
      if (gen != generation) return
      gate.played(pcm, rate, streamSamples)
      streamSamples += pcm.size
      streamRate = rate
    }
    try {
      audio.player.play(pcm, rate)
    } catch (e: Exception) {
      // A speaker error shows a notice only if the chunk is still current.
      if (gen == generation) {
        AppLog.w("Talk", "the speaker failed", e)
        _notice.value = "Голос ответа не играет: ${e.message ?: "динамик занят"} — ответ есть в чате"
      }
    }
    // Dropped while writing: make sure nothing keeps playing.
    if (gen != generation) synchronized(output) {
      // silence() may have stopped the player just before this play() call; if no new stream
      // began, the player is stopped again.
      if (writtenFrames == 0L) audio.player.stop()
    }
  }

  internal suspend fun play() {
    for (say in sounds) {
      // Also ends when sounds is cancelled, which ends the for loop.
      if (!currentCoroutineContext().isActive || _phase.value == MachineTalk.Phase.Ended) return
      var mine = 0
      val cat = synchronized(output) {
        var pad: ShortArray? = null
        // First piece of a new stream: its start time and rate are recorded, and a lead-in pad of
        // rate/5 samples, 4800 at 24 000 Hz, goes first.
        if (writtenFrames == 0L) {
          // A new stream at another rate needs the player restarted.
          if (streamSamples > 0 && say.rate != streamRate) {
            audio.player.stop(); restartStream()
          }
          playRate = say.rate
          playStartedAt = System.currentTimeMillis()
          // 200 ms of silence before the first piece.
          pad = ShortArray(say.rate / 5)
          writtenFrames = pad.size.toLong()
          _voiceSounds.value = true
        }
        // Each piece records where it starts in writtenFrames, which playing() uses to find the
        // piece that is playing.
        synchronized(written) { written.add(Triple(say.index, writtenFrames, say.pcm.size)) }
        writtenFrames += say.pcm.size
        // The generation at queueing time; each write and the loop below check it, so a stop cuts
        // this piece short.
        mine = generation
        pad
      }
      // The heartbeat is woken so the computer learns at once that playback began.
      cat?.let { write(it, say.rate, mine); beat.trySend(Unit) }
      // Written in 100 ms parts so that a stop takes effect quickly.
      val part = say.rate / 10
      var off = 0
      while (off < say.pcm.size && mine == generation) {
        write(say.pcm.copyOfRange(off, minOf(say.pcm.size, off + part)), say.rate, mine)
        off += part
      }
      // Nothing more queued: wait until the written sound has played, then mark the speaker quiet.
      if (mine == generation && sounds.isEmpty) {
        // Expected end from wall time, so 52 800 frames at 24 000 Hz end 2200 ms after the start;
        // a new sound or a stop ends the wait early.
        val endAt = playStartedAt + writtenFrames * 1000L / playRate
        while (sounds.isEmpty && mine == generation && System.currentTimeMillis() < endAt) delay(50)
        if (sounds.isEmpty && mine == generation) {
          synchronized(written) { written.clear() }
          writtenFrames = 0
          _voiceSounds.value = false
          quietSince = System.currentTimeMillis()
          beat.trySend(Unit)
        }
      }
    }
  }

  /** Stops the voice and tells the computer where it was stopped. */
  fun stopSpeaking() {
    // Same as barge(), but sends the stop action; the position is read before silence() clears it.
    val playFrom = playing()
    stoppedAt = System.currentTimeMillis()
    silence()
    control("stop", value = null, playing = playFrom)
  }

  // Tags only pieces captured from now on; hear() reacts when a muted piece arrives.
  fun setMuted(on: Boolean) { _muted.value = on }

  /** Tells the computer that phrase [n] was the user's own; null when accepted, else a message. */
  suspend fun itsMe(n: Int): String? {
    val tid = talkId ?: return "Разговор уже закончился"
    // Up to MINE_TRIES attempts with 1 s after a failure; any reply, accepted or not, ends the
    // attempts at once.
    repeat(MINE_TRIES) { attempt ->
      try {
        val r = client.machineRpc(machineId, "zenmerex.talk.control", jsonOf(
          "talkId" to tid, "action" to "mine", "value" to n,
        ), 15_000L)
        if (r["ok"].bool != true) return when (r["errorCode"].str) {
          "gone" -> "Эта фраза уже не хранится — скажите её ещё раз"
          "no_talk" -> "Разговор уже закончился"
          else -> "Компьютер не принял — скажите фразу ещё раз"
        }
        return null
      } catch (e: CancellationException) { throw e
      } catch (e: Exception) {
        AppLog.w("Talk", "mine $n: ${e.message}")
        if (attempt < 2) delay(1_000)
      }
    }
    return "Не ушло — нажмите «Это я» ещё раз"
  }

  /** Answers the computer's request for what is on the screen. */
  private fun sendScreen(id: String) {
    // Nothing is answered before the talk has an id; the answer is sent from its own coroutine so
    // event polling goes on.
    val tid = talkId ?: return
    scope.launch(Dispatchers.IO + guard) {
      val taken = try {
        // Without shot, or when shot gives null, the computer gets a Failed answer.
        shot?.invoke()
          ?: TalkShot.Failed("это приложение не показывает свой экран")
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        AppLog.w("Talk", "the screen for the assistant", e)
        TalkShot.Failed(e.message ?: "снимок не сделан")
      }
      // Sent carries text and meta; Failed carries only the reason as error.
      val r = when (taken) {
        is TalkShot.Sent -> jsonOf(
          "talkId" to tid, "id" to id,
          "text" to taken.text, "meta" to taken.meta,
        )
        is TalkShot.Failed -> jsonOf(
          "talkId" to tid, "id" to id, "error" to taken.why,
        )
      }
      runCatching {
        client.machineRpc(machineId, "zenmerex.talk.screen", r, 20_000L)
      }.onFailure { AppLog.w("Talk", "the screen to the computer: ${it.message}") }
    }
  }

  fun setFillers(mode: TalkFillers) {
    // Sent at once when a talk exists; otherwise talk() sends it after the start if it differs
    // from the value captured then.
    _fillers.value = mode
    control("fillers", fillersWire(mode))
  }

  // Off goes over the wire as false.
  private fun fillersWire(mode: TalkFillers): Any =
    if (mode == TalkFillers.Off) false else mode.wire

  fun setBargeIn(on: Boolean) {
    _bargeIn.value = on
    control("bargeIn", on)
  }

  // Local only: hear() copies it into the endpointer on the next piece, and the computer is not
  // told.
  fun setEndSilence(ms: Int) { _endSilence.value = ms }

  fun setContinueWindow(ms: Int) {
    // The same value sends nothing.
    if (_continue.value == ms) return
    _continue.value = ms
    control("continueMs", ms)
  }

  fun setMic(mode: TalkAudio.MicMode) {
    // applyMic switches the open microphone in the background; nothing happens while the
    // microphone is not open yet.
    if (_mic.value == mode) return
    _mic.value = mode
    applyMic()
  }

  fun setEchoCanceller(on: Boolean) {
    if (_echo.value == on) return
    _echo.value = on
    applyMic()
  }

  /** Reopens the microphone even if its settings did not change. */
  fun reopenAudio() = applyMic(true)

  private fun applyMic(force: Boolean = false) {
    // Before the microphone opens there is nothing to switch; talk() calls this once it is open.
    if (micOn == null) return
    scope.launch(Dispatchers.IO + guard) {
      // Switches run one at a time, and each reads the newest wanted settings inside the lock, so
      // quick successive changes end on the last one.
      micLock.withLock {
        val current = micOn ?: return@withLock
        val want = _mic.value to _echo.value
        // Runs only when the wanted pair differs from what is open, or when forced by reopenAudio.
        if ((current != want || force) && _phase.value != MachineTalk.Phase.Ended) {
          try {
            val row = audio.setMic(want.first, want.second)
            _info.value = row
            noEcho(row)
            micOn = want
            // When the switch interrupted the output, the stream is restarted so its counters
            // match a silent player.
            if (!row.voiceGoesOn) restartOutput()
          } catch (e: MicLostException) {
            // micOn null stops further switches before the talk ends and audio is released.
            micOn = null
            ended("Микрофон не открылся: ${e.message ?: "занят"}")
            release()
          } catch (e: Exception) {
            // The switch failed: the settings go back to what is actually open.
            restartOutput()
            // Only values still equal to the failed choice roll back, so a newer choice made
            // meanwhile is kept.
            if (_mic.value == want.first) _mic.value = current.first
            if (_echo.value == want.second) _echo.value = current.second
            _notice.value = (e as? TalkSoundException)?.message
              ?: "Микрофон не переключился: ${e.message ?: "занят"}"
          }
        }
      }
    }
  }

  private fun control(action: String, value: Any?, playing: JsonElement? = null) {
    // Fire-and-forget on IO: nothing is sent before the talk has an id, failures are only logged,
    // and playing is added to the request only when given.
    val tid = talkId ?: return
    scope.launch(Dispatchers.IO + guard) {
      runCatching {
        client.machineRpc(machineId, "zenmerex.talk.control", jsonOf(
          "talkId" to tid, "action" to action, "value" to value,
          *(if (playing != null) arrayOf<Pair<String, Any?>>("playing" to playing) else emptyArray()),
        ), 15_000L)
      }.onFailure { AppLog.w("Talk", "control $action: ${it.message}") }
    }
  }

  private fun ended(why: String?) {
    if (why != null) _notice.value = why
    // closeQueues ends hear, sendPhrases, heartbeat and play; poll sees Ended on its next turn.
    _phase.value = MachineTalk.Phase.Ended
    silence()
    closeQueues()
  }

  private fun closeQueues() {
    sounds.cancel(); micParts.close(); outgoing.close(); beat.close()
  }

  internal fun release() {
    // generation moves on so writes still in flight are dropped, and micOn null stops applyMic
    // from switching a stopped microphone.
    generation++
    micOn = null
    closeQueues()
    audio.stop()
  }

  /** The user ends the talk. */
  fun close() {
    // closed also stops remedy polling; an Unavailable phase is kept so its message stays.
    closed = true
    remedyJob?.cancel()
    val tid = talkId
    if (_phase.value != MachineTalk.Phase.Unavailable) _phase.value = MachineTalk.Phase.Ended
    // The loops stop at once; the talk job is then cancelled and joined, so its release() has run
    // before the end request is sent.
    generation++
    closeQueues()
    scope.launch(Dispatchers.IO + guard) {
      job?.cancelAndJoin()
      if (tid != null) withContext(NonCancellable) {
        runCatching { client.machineRpc(machineId, "zenmerex.talk.end", jsonOf("talkId" to tid), 10_000L) }
      }
    }
  }

  /** A running check of whether the voice over the speaker is the owner's. */
  private class Check(val from: Long, val at: Long, val round: Int = 1) {
    /**
     * Set by verdict from the RPC coroutine and read by hear().
     */
    @Volatile var answered = false
    /**
     * The computer's answer: false when not the owner, null when not told.
     */
    @Volatile var told: Boolean? = null
    /**
     * Used only in checkOwner, to send the audio once per round.
     */
    var sent = false
  }

  /** A piece of microphone audio with the speaker's playhead at the moment it was taken. */
  private class MicPiece(val samples: ShortArray, val head: Long?, val rate: Int,
    val muted: Boolean = false)

  // One phrase ready to send: its number, encoded audio, endpointer data and the screen text taken
  // when it was queued.
  private class Outgoing(
    val n: Int, val wav: String,
    val endpointMs: Int, val floorDb: Int,
    val overVoice: Boolean,
    val cut: Boolean,
    val screen: String?,
  )

  /** An offer to switch on what the computer lacks. */
  data class Remedy(val label: String, val busy: Boolean = false, val tried: Boolean = false)

  private companion object {
    /**
     * Heartbeat interval when nothing wakes it early.
     */
    const val BEAT_MS = 700L

    // Frames of audio sent for one owner check.
    const val CHECK_FRAMES = 25

    /**
     * Rounds per owner check: one more round on later audio is tried before the voice simply goes
     * on.
     */
    const val CHECK_ROUNDS = 2

    /**
     * Timeout of the owner-check request; a slower answer counts as no verdict.
     */
    const val CHECK_RPC_MS = 5_000L

    /**
     * Gain of the voice while an owner check runs; 1 restores it.
     */
    const val DUCK_GAIN = 0.25f

    // How long the speaker's echo may linger after it stops.
    const val ECHO_TAIL_MS = 300L

    // Samples per 20 ms frame at 16 kHz.
    const val FRAME = 320

    /**
     * Least voiced amount after the voice stopped for a phrase begun over it to count as a
     * person's; GOES_ON_PITCHED_MS is the pitched floor.
     */
    const val GOES_ON_MS = 300

    const val GOES_ON_PITCHED_MS = 100

    const val LONG_PHRASE_HINT =
      "Шумно и я не слышу конца фразы — когда договорите, нажмите на микрофон: фраза уйдёт"

    /**
     * At 20 ms frames this is 750 frames of one phrase.
     */
    const val LONG_PHRASE_HINT_MS = 15_000L

    /**
     * Attempts of itsMe before asking the user to tap again.
     */
    const val MINE_TRIES = 3

    /**
     * 10 frames of 320 samples: an owner check needs at least 3200 samples, 200 ms at 16 kHz.
     */
    const val MIN_CHECK_FRAMES = 10

    const val NO_ECHO =
      "Эхоподавление на этом компьютере не запустилось: пока ассистент говорит, его не перебить голосом. " +
        "В наушниках он не услышит сам себя"

    /**
     * Attempts per phrase, with a 1 s pause after each failure.
     */
    const val PHRASE_TRIES = 15

    /**
     * Frames from before the detected start included in an owner check: 5 frames, 100 ms.
     */
    const val PRE_FRAMES = 5

    /**
     * 15 frames: 300 ms at 20 ms frames.
     */
    const val RECHECK_FRAMES = 15

    /**
     * Window after a local stop in which incoming Say events are dropped, unless a User or Stop
     * event clears it.
     */
    const val STOPPED_HOLD_MS = 8_000L
  }
}
