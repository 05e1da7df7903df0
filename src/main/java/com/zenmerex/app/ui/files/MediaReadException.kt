package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.ActionFailure

/**
 * Carries an [ActionFailure] through code that can only report errors as
 * exceptions, keeping the reason available to the screen.
 */
class MediaReadException(val reason: ActionFailure) : IllegalStateException(reason.message)
