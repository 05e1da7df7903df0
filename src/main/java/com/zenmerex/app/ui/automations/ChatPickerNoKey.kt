package com.zenmerex.app.ui.automations

// Default content type for every item: always null.
private object ChatPickerNoKey : (Any) -> Nothing? { override fun invoke(i: Any) = null }
