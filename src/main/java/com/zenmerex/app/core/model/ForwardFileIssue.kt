/*
 * Pairs a file name with the ActionFailure explaining its unavailability.
 */
package com.zenmerex.app.core.model

import com.zenmerex.app.core.contracts.ActionFailure

data class ForwardFileIssue(val name: String, val reason: ActionFailure)
