package com.zenmerex.app.core.phone

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Empty notes for hosts that don't provide any.
internal val NO_NOTES: StateFlow<Map<String, PhoneNote>> = MutableStateFlow(emptyMap())
