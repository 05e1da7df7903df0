package com.zenmerex.app.core.assistants

/** Поза аватара: настроение и необязательное дополнение к нему. */
data class Pose(val mood: AssistantAvatars.Mood, val extra: String? = null)
