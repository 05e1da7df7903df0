/*
 * Lays out the session parameters sheet by wrapping SessionParamsContent in a full-width column
 * that scrolls vertically, keeps horizontal margins and clears the navigation bar. The function is
 * an extension on ColumnScope, so it can only be called from inside a Column-scoped layout. It
 * keeps no state of its own apart from the remembered scroll position. Every value and callback
 * goes unchanged to SessionParamsContent, which draws the content and reports user choices back
 * through the callbacks.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ProviderUsage

// Body of the session parameters sheet: the parameter content in a scrollable column.
@Composable
internal fun ColumnScope.sessionParamsSheetBody(
    kind: AgentKind,
    optionsA: List<String>,
    labelA: String,
    title: String,
    subtitle: String,
    hint: String,
    optionsB: List<String>,
    labelB: String,
    accessEnabled: Boolean,
    allowCustomModel: Boolean,
    showCustomModelField: Boolean,
    onSelectModel: (String) -> Unit,
    onSelectEffort: (String) -> Unit,
    onSelectAccess: (Boolean) -> Unit,
    onSelectExtraA: (String) -> Unit,
    onSelectExtraB: (String) -> Unit,
    onCustomModelChange: (String) -> Unit,
    onDismiss: () -> Unit,
    modelOptions: List<String>,
    usage: ProviderUsage?,
    moreModelsLabel: String,
    onToggleMoreModels: () -> Unit,
    pickerActionLabel: String,
    actionDescription: String?,
    onActionClick: () -> Unit,
    actionFootnote: String,
    actionEnabled: Boolean,
    onActionClickB: () -> Unit,
    customModelValue: String,
    onChangeA: (String, String) -> Unit,
    onChangeB: (String, String) -> Unit,
    onChangeC: (String, String) -> Unit,
    onChangeD: (String, String) -> Unit,
    onChangeE: (String, String) -> Unit,
    showAccessToggle: Boolean,
    customModelError: String?,
    showMoreModels: Boolean,
    accessOverride: Boolean?,
    onAccessOverrideChange: (Boolean?) -> Unit,
    extraOverride: Boolean?,
    onExtraOverrideChange: (Boolean?) -> Unit,
) {
    // Modifier order matters here: verticalScroll comes before the paddings, so the 20 dp sides,
    // the 24 dp bottom and the navigation-bar inset sit inside the scrolled content. The bottom
    // space therefore shows only once the user reaches the end, and it lifts the last controls
    // clear of the system bar. rememberScrollState keeps the scroll offset across recompositions.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
                .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 41 arguments are passed by position, so their order must match
        // SessionParamsContent's parameter list exactly. Many neighbours share a type, such as the
        // Strings, the (String) -> Unit and (String, String) -> Unit callbacks, and the Booleans.
        // Swapping two of them would still compile but would send a value or event to the wrong
        // control.
        SessionParamsContent(
            kind,
            optionsA,
            labelA,
            title,
            subtitle,
            hint,
            optionsB,
            labelB,
            accessEnabled,
            allowCustomModel,
            showCustomModelField,
            onSelectModel,
            onSelectEffort,
            onSelectAccess,
            onSelectExtraA,
            onSelectExtraB,
            onCustomModelChange,
            onDismiss,
            modelOptions,
            usage,
            moreModelsLabel,
            onToggleMoreModels,
            pickerActionLabel,
            actionDescription,
            onActionClick,
            actionFootnote,
            actionEnabled,
            onActionClickB,
            customModelValue,
            onChangeA,
            onChangeB,
            onChangeC,
            onChangeD,
            onChangeE,
            showAccessToggle,
            customModelError,
            showMoreModels,
            accessOverride,
            onAccessOverrideChange,
            extraOverride,
            onExtraOverrideChange,
        )
    }
}
