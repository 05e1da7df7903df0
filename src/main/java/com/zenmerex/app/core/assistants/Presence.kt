package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Speaker

/** Состояние помощника: что он делает, чего ждёт, пометки и реакция. */
data class Presence(
  val activity: Activity = Activity.Idle,
  val attention: PresenceAttention? = null,
  val unread: Int = 0,
  /** Пометки: микрофон выключен, весь экран, не беспокоить. */
  val marks: Set<Mark> = emptySet(),
  val reaction: Reaction? = null,
) {
  /** Что делает помощник сейчас. */
  enum class Activity { Idle, Connecting, Listening, Hearing, Thinking, Speaking, Ended }

  /** Дополнительные пометки состояния. */
  enum class Mark { MicOff, WholeScreen, DoNotDisturb }

  /** Короткие отметки-следы действий. */
  enum class Reaction { Sent }

  /** Поза аватара из состояния: реакция и действие важнее внимания и пометок. */
  val pose: Pose get() = when {
    // Branch order is the priority: a Sent reaction outranks even speaking, and the attention and
    // mark branches below are reached only when activity is Idle.
    reaction == Reaction.Sent -> Pose(AssistantAvatars.Mood.Command)
    activity == Activity.Speaking -> Pose(AssistantAvatars.Mood.Speaking)
    activity == Activity.Listening || activity == Activity.Hearing -> Pose(AssistantAvatars.Mood.Caring)
    activity == Activity.Thinking || activity == Activity.Connecting -> Pose(AssistantAvatars.Mood.Thinking)
    activity == Activity.Ended -> Pose(AssistantAvatars.Mood.Neutral)
    attention == PresenceAttention.Failure -> Pose(AssistantAvatars.Mood.Neutral, "sad")
    attention == PresenceAttention.Question ||
      attention == PresenceAttention.HeldMessage -> Pose(AssistantAvatars.Mood.Caring)
    attention == PresenceAttention.New -> Pose(AssistantAvatars.Mood.Neutral, "surprised")
    // DoNotDisturb shows as bored only when idle with no attention set; any activity or attention
    // hides it.
    Mark.DoNotDisturb in marks -> Pose(AssistantAvatars.Mood.Neutral, "bored")
    else -> Pose(AssistantAvatars.Mood.Neutral)
  }

  /** Помощник в работе: всё, кроме Idle и Ended. */
  val busy: Boolean get() = activity != Activity.Idle && activity != Activity.Ended

  companion object {
    /**
     * Sets only activity and marks; attention, unread and reaction keep their defaults.
     * Unavailable maps to Ended, so busy is false for it.
     */
    fun ofTalk(
      phase: MachineTalk.Phase,
      muted: Boolean = false,
      wholeScreen: Boolean = false,
    ): Presence {
      // В завершённом или недоступном разговоре пометки не ставятся.
      val rest = phase == MachineTalk.Phase.Ended || phase == MachineTalk.Phase.Unavailable
      return Presence(
        activity = when (phase) {
          MachineTalk.Phase.Connecting -> Activity.Connecting
          MachineTalk.Phase.Listening -> Activity.Listening
          MachineTalk.Phase.Hearing -> Activity.Hearing
          MachineTalk.Phase.Thinking -> Activity.Thinking
          MachineTalk.Phase.Speaking -> Activity.Speaking
          MachineTalk.Phase.Unavailable, MachineTalk.Phase.Ended -> Activity.Ended
        },
        marks = buildSet {
          // Mute and whole-screen flags are dropped once the talk is over, e.g. muted=true with
          // phase Ended yields no marks.
          if (muted && !rest) add(Mark.MicOff)
          if (wholeScreen && !rest) add(Mark.WholeScreen)
        },
      )
    }

    /** Говорит ли сейчас голосом помощник с этим аккаунтом и этой сессией. */
    fun speaks(speaker: Speaker.State?, account: String, session: String?): Boolean =
      speaker is Speaker.State.Busy && speaker.speaking &&
        speaker.sessionId != null && speaker.sessionId == session &&
        speaker.accountId == account

    /**
     * Only doNotDisturb becomes a mark here; MicOff and WholeScreen never come from chat state.
     */
    fun ofChat(
      working: Boolean,
      /** Помощник сейчас говорит голосом. */
      speaking: Boolean = false,
      /** Помощник сейчас слышит речь. */
      listening: Boolean = false,
      attention: PresenceAttention? = null,
      unread: Int = 0,
      /** Показать реакцию [Reaction.Sent]. */
      sent: Boolean = false,
      /** Пометка «не беспокоить». */
      doNotDisturb: Boolean = false,
    ): Presence = Presence(
      // Речь важнее слушания, слушание — работы.
      activity = when {
        speaking -> Activity.Speaking
        // Heard speech maps to Hearing, never Listening; both give the Caring pose.
        listening -> Activity.Hearing
        working -> Activity.Thinking
        else -> Activity.Idle
      },
      attention = attention,
      unread = unread,
      marks = if (doNotDisturb) setOf(Mark.DoNotDisturb) else emptySet(),
      reaction = if (sent) Reaction.Sent else null,
    )
  }
}

/** Где встаёт помощник при данном виде и опоре [stand]. */
fun PresencePoint.standing(
    layout: PresenceLayout,
    way: PillWay,
    stand: PresenceStand = PresenceStand.Left,
): PresencePoint = when {
    // «В рамке» всегда в углу.
    layout == PresenceLayout.Comm || stand == PresenceStand.Corner -> corner()
    // Only a pill set to the automatic way that already lies in a side strip snaps flush to the
    // edge; any other point stays as it is.
    layout == PresenceLayout.Pill && way == PillWay.Auto && atSide -> pressed()
    else -> this
}
