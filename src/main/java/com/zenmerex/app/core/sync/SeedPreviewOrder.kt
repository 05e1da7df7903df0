package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.RawMessage

// ascending by sequence number
internal fun Map<String, RawMessage>.previewOrder(): List<RawMessage> =
    values.sortedBy { it.seq }
