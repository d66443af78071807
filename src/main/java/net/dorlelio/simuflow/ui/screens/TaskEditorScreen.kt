/*
 * Renders the full-screen editor for one task of a flow, reading every field from a DraftTaskState
 * and writing each edit straight back into it as the user types or picks. TaskEditorScreen draws
 * the header, name, method and URL rows, then switches between RequestPanel and SettingsPanel by a
 * remembered tab index. RequestPanel in turn switches among the header list, the param list,
 * BodyPanel and AuthPanel. The flow draft is read only for its name. Nothing is validated or
 * copied here, and onSave and onCancel take no arguments, so any save has to read the values from
 * the draft objects the caller already holds.
 */
package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.model.request.RequestAuthType
import net.dorlelio.simuflow.model.request.RequestContentType
import net.dorlelio.simuflow.model.request.RequestMethod
import net.dorlelio.simuflow.ui.components.JBButton
import net.dorlelio.simuflow.ui.components.JBButtonVariant
import net.dorlelio.simuflow.ui.components.JBCheckbox
import net.dorlelio.simuflow.ui.components.JBDivider
import net.dorlelio.simuflow.ui.components.JBDropdown
import net.dorlelio.simuflow.ui.components.JBTabRow
import net.dorlelio.simuflow.ui.components.JBTextField
import net.dorlelio.simuflow.ui.components.KeyValueEditor
import net.dorlelio.simuflow.ui.state.DraftFlowState
import net.dorlelio.simuflow.ui.state.DraftHeader
import net.dorlelio.simuflow.ui.state.DraftParam
import net.dorlelio.simuflow.ui.state.DraftTaskState
import net.dorlelio.simuflow.ui.theme.JBColors

/**
 * Top-level task editor; the header, name, method and URL rows stay fixed above the tab bar, and
 * only the area below the tabs changes with the selected tab.
 */
@Composable
fun TaskEditorScreen(draft: DraftTaskState, flowDraft: DraftFlowState, onSave: () -> Unit, onCancel: () -> Unit) {
    // Index into mainTabs; it is held only while this screen stays in composition, so reopening
    // the editor starts on Request again.
    var mainTab by remember { mutableStateOf(0) }
    // The order of this list fixes the indexes the when below matches on: 0 is Request and 1 is
    // Settings.
    val mainTabs = listOf("Request", "Settings")

    Column(Modifier.fillMaxSize().background(JBColors.BG_PRIMARY)) {
        // Header
        Row(
            Modifier
                .fillMaxWidth()
                .background(JBColors.BG_SECONDARY)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank flow name falls back to "Flow", so a name of "  " shows as "← Flow";
                // this back button and Cancel both call onCancel.
                JBButton("← ${flowDraft.name.ifBlank { "Flow" }}", onClick = onCancel, variant = JBButtonVariant.GHOST)
                Text("/", color = JBColors.TEXT_DISABLED, fontSize = 13.sp)
                // ifBlank only changes what is displayed; draft.name itself is left empty until
                // the user types.
                Text(
                    draft.name.ifBlank { "New Task" },
                    color = JBColors.TEXT_PRIMARY,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                JBButton("Cancel", onClick = onCancel, variant = JBButtonVariant.GHOST)
                // Save passes nothing to onSave; the edits already sit in draft.
                JBButton("Save Task", onClick = onSave)
            }
        }
        JBDivider()

        // Name + Description
        Row(
            Modifier.fillMaxWidth().background(JBColors.BG_SECONDARY).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each keystroke writes into draft.name at once, so the header title above follows the
            // typed name.
            JBTextField(
                value = draft.name,
                onValueChange = { draft.name = it },
                modifier = Modifier.weight(1f),
                label = "Task name",
                placeholder = "e.g. Create User",
            )
            JBTextField(
                value = draft.description,
                onValueChange = { draft.description = it },
                modifier = Modifier.weight(1f),
                label = "Description",
                placeholder = "Optional",
            )
        }
        JBDivider()

        // Method + URL
        Row(
            Modifier.fillMaxWidth().background(JBColors.BG_SECONDARY).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Offers every RequestMethod entry, labelled by its enum name, at a fixed 110dp width
            // so the URL field takes the remaining width.
            JBDropdown(
                selected = draft.method,
                options = RequestMethod.entries,
                onSelected = { draft.method = it },
                modifier = Modifier.width(110.dp),
                labelOf = { it.name },
            )
            JBTextField(
                value = draft.url,
                onValueChange = { draft.url = it },
                modifier = Modifier.weight(1f),
                placeholder = "https://api.example.com/endpoint",
                monospace = true,
            )
        }
        JBDivider()

        // Tab bar
        JBTabRow(tabs = mainTabs, selected = mainTab, onSelect = { mainTab = it })
        JBDivider()

        // There is no else branch, so an index outside 0 and 1 would leave the area below the tabs
        // empty.
        when (mainTab) {
            // Switching to Settings drops RequestPanel from composition, so its remembered sub-tab
            // is lost and returns to Headers when Request is chosen again.
            0 -> RequestPanel(draft)
            1 -> SettingsPanel(draft)
        }
    }
}

@Composable
private fun RequestPanel(draft: DraftTaskState) {
    // Sub-tab index into subTabs: 0 Headers, 1 Params, 2 Body, 3 Auth.
    var subTab by remember { mutableStateOf(0) }
    val subTabs = listOf("Headers", "Params", "Body", "Auth")

    Column(Modifier.fillMaxSize()) {
        JBTabRow(
            tabs = subTabs,
            selected = subTab,
            onSelect = { subTab = it },
            modifier = Modifier.background(JBColors.BG_PRIMARY)
        )
        JBDivider()
        // The scroll wraps every sub-tab, so long header or param lists scroll beneath the fixed
        // sub-tab bar.
        Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            when (subTab) {
                // Add appends a blank DraftHeader at the end, and remove deletes by the index the
                // editor reports; both edit draft.headers in place.
                0 -> KeyValueEditor(
                    rows = draft.headers,
                    onAdd = { draft.headers.add(DraftHeader()) },
                    onRemove = { draft.headers.removeAt(it) }
                )
                // Same pattern as headers, but backed by draft.params and new DraftParam rows.
                1 -> KeyValueEditor(
                    rows = draft.params,
                    onAdd = { draft.params.add(DraftParam()) },
                    onRemove = { draft.params.removeAt(it) }
                )
                2 -> BodyPanel(draft)
                3 -> AuthPanel(draft)
            }
        }
    }
}

// Content type dropdown plus, unless the type is NONE, the request body editor.
@Composable
private fun BodyPanel(draft: DraftTaskState) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The selection goes through contentTypeChanged; the label text comes from
        // contentTypeLabel.
        JBDropdown(
            selected = draft.contentType,
            options = RequestContentType.entries,
            onSelected = { contentTypeChanged(draft, it) },
            modifier = Modifier.width(240.dp),
            placeholder = "Content type",
            labelOf = { contentTypeLabel(it) },
        )
        // Choosing NONE only hides the editor. contentTypeChanged does not clear
        // draft.bodyContent, so the old body reappears when another type is picked.
        if (draft.contentType != RequestContentType.NONE) {
            Column {
                Text(
                    "Body",
                    color = JBColors.TEXT_SECONDARY,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                // A fixed 280dp box with 8dp padding leaves the text area 264dp of height, and it
                // scrolls within that instead of growing.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(280.dp)
                        .background(JBColors.BG_INPUT, RoundedCornerShape(4.dp))
                        .border(1.dp, JBColors.BORDER, RoundedCornerShape(4.dp))
                        .padding(8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    BasicTextArea(
                        value = draft.bodyContent,
                        onValueChange = { bodyChanged(draft, it) },
                        placeholder = when (draft.contentType) {
                            RequestContentType.RAW -> "{ \"key\": \"value\" }"
                            else -> ""
                        },
                    )
                }
            }
        }
    }
}

/**
 * NONE and RAW get readable labels; any other content type falls back to its enum name as written.
 */
private fun contentTypeLabel(t: RequestContentType): String = when (t) {
    RequestContentType.NONE       -> "None"
    RequestContentType.RAW        -> "Raw (JSON / text)"
    else                          -> t.name
}

/**
 * Only the type is stored here; the body text is left untouched, as BodyPanel relies on.
 */
private fun contentTypeChanged(draft: DraftTaskState, t: RequestContentType) {
    draft.contentType = t
}

private fun bodyChanged(draft: DraftTaskState, s: String) {
    draft.bodyContent = s
}

@Composable
private fun AuthPanel(draft: DraftTaskState) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Changing the type only switches which fields are shown. Token, username and password
        // stay in the draft, so going from BEARER to NONE and back shows the earlier token again.
        JBDropdown(
            selected = draft.authType,
            options = RequestAuthType.entries,
            onSelected = { authType -> draft.authType = authType },
            modifier = Modifier.width(200.dp),
            label = "Auth type",
            labelOf = { it.name }
        )

        // Credential fields depend on the selected auth type
        when (draft.authType) {
            RequestAuthType.BEARER -> {
                // The token is entered with isPassword set.
                JBTextField(
                    value = draft.authToken,
                    onValueChange = { value -> draft.authToken = value },
                    modifier = Modifier.fillMaxWidth(),
                    label = "Token",
                    placeholder = "Bearer token",
                    isPassword = true
                )
            }

            RequestAuthType.BASIC -> {
                JBTextField(
                    value = draft.authUsername,
                    onValueChange = { value -> draft.authUsername = value },
                    modifier = Modifier.fillMaxWidth(),
                    label = "Username",
                    placeholder = "Username"
                )
                JBTextField(
                    value = draft.authPassword,
                    onValueChange = { value -> draft.authPassword = value },
                    modifier = Modifier.fillMaxWidth(),
                    label = "Password",
                    placeholder = "Password"
                )
            }

            // NONE shows no credential fields under the dropdown.
            RequestAuthType.NONE -> Unit
        }
    }
}

// Settings panel: execution, failure handling and task-enabled fields,
// each bound to the draft task state.
@Composable
private fun SettingsPanel(draft: DraftTaskState) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // ── Execution ────────────────────────────────────────────────────────
        Text(
            text = "Execution",
            color = JBColors.TEXT_PRIMARY,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        // Every numeric setting below is bound as raw text; nothing here parses or range-checks
        // it. The placeholders are hints passed to JBTextField and do not set values.
        JBDivider()

        // Three fields of weight 1 each take a third of the row width apiece.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            JBTextField(
                value = draft.count,
                onValueChange = { draft.count = it },
                label = "Run count",
                placeholder = "1",
                modifier = Modifier.weight(1f)
            )
            JBTextField(
                value = draft.delayMs,
                onValueChange = { draft.delayMs = it },
                label = "Delay between runs (ms)",
                placeholder = "0",
                modifier = Modifier.weight(1f)
            )
            JBTextField(
                value = draft.startDelayMs,
                onValueChange = { draft.startDelayMs = it },
                label = "Start delay (ms)",
                placeholder = "0",
                modifier = Modifier.weight(1f)
            )
        }

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            JBTextField(
                value = draft.timeoutMs,
                onValueChange = { draft.timeoutMs = it },
                label = "Timeout (ms)",
                placeholder = "5000",
                modifier = Modifier.weight(1f)
            )
            // A spacer of weight 2 beside the weight-1 field keeps the timeout at a third of the
            // width, lined up under "Run count" above.
            Spacer(modifier = Modifier.weight(2f))
        }

        // ── Failure handling ─────────────────────────────────────────────────
        Text(
            text = "Failure handling",
            color = JBColors.TEXT_PRIMARY,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        JBDivider()

        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Per its placeholder, 0 means the failure-count limit is off. That meaning is only
            // hinted here and is not enforced by this screen.
            JBTextField(
                value = draft.maxFailureCount,
                onValueChange = { draft.maxFailureCount = it },
                label = "Max failure count",
                placeholder = "0  (disabled)",
                modifier = Modifier.weight(1f)
            )
            JBTextField(
                value = draft.maxFailureRate,
                onValueChange = { draft.maxFailureRate = it },
                label = "Max failure rate (%)",
                placeholder = "100",
                modifier = Modifier.weight(1f)
            )
            // Weights 1 + 1 + 1 give each failure field a third of the width, matching the
            // execution rows.
            Spacer(modifier = Modifier.weight(1f))
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both checkboxes write booleans straight into the draft. Unlike the text fields,
            // these values need no later parsing.
            JBCheckbox(
                checked = draft.enabled,
                onCheckedChange = { draft.enabled = it },
                label = "Task enabled"
            )
            JBCheckbox(
                checked = draft.stopOnFailure,
                onCheckedChange = { draft.stopOnFailure = it },
                label = "Stop on first failure"
            )
        }
    }
}

/**
 * Borderless multi-line editor that fills its parent. It uses 13sp monospace text with a 20sp line
 * height and an accent-coloured cursor, and hands its decoration to BasicTextAreaContent together
 * with the current value and placeholder, so the placeholder can be drawn under the inner field.
 */
@Composable private fun BasicTextArea(value: String, onValueChange: (String) -> Unit, placeholder: String = "") { BasicTextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxSize(), textStyle = TextStyle(color = JBColors.TEXT_PRIMARY, fontSize = 13.sp, fontFamily = FontFamily.Monospace, lineHeight = 20.sp), cursorBrush = SolidColor(JBColors.ACCENT), decorationBox = { inner -> BasicTextAreaContent(value, placeholder, inner) }) }

// Shows the placeholder behind the inner text field while the value is empty.
@Composable
private fun BasicTextAreaContent(
    value: String,
    placeholder: String,
    innerTextField: @Composable () -> Unit,
) {
    // Inside the Box, children draw in order: the placeholder first, then the text field on top of
    // it, both anchored top-start.
    Box(contentAlignment = Alignment.TopStart) {
        // Both conditions are needed: an empty value shows the hint, but an empty placeholder (any
        // type other than RAW) shows nothing.
        if (value.isEmpty() && placeholder.isNotEmpty()) {
            Text(
                text = placeholder,
                color = JBColors.TEXT_DISABLED,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        // BasicTextField's decorationBox requires innerTextField to be called exactly once, and
        // this call is unconditional so editing works whether or not the placeholder shows.
        innerTextField()
    }
}
