package com.zenmerex.app.core.assistants

/** Подсказка ассистенту о переписке с другими ассистентами. */
object AssistantPeers {

    /**
     * This is one list line starting with "- ", and the tool names inside are literal identifiers.
     */
    const val BULLET =
        "- Другому ассистенту пиши инструментом `assistant_message_send`, на его " +
            "сообщение отвечай `assistant_message_reply`: сам текст хода ему не уходит."
}
