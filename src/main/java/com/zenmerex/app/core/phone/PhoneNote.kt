package com.zenmerex.app.core.phone

/** Status snapshot of the phone: whether it is busy (`doing`) and an optional reason (`why`). */
data class PhoneNote(val doing: Boolean = false, val why: String? = null)
