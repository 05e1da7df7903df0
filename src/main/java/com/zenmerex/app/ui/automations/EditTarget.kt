/*
 * Groups an optional existing automation with its prefill and an optional schedule form.
 */
package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.sync.HappierClient

data class EditTarget(val existing: HappierClient.Automation?, val prefill: AutomationPrefill, val form: ScheduleForm? = null)
