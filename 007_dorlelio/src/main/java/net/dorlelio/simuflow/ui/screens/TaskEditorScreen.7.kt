package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.model.request.RequestAuthType
import net.dorlelio.simuflow.model.request.RequestContentType
import net.dorlelio.simuflow.model.request.RequestMethod
import net.dorlelio.simuflow.ui.state.DraftTaskState
import net.dorlelio.simuflow.ui.theme.JBColors

private fun authUsernameChanged(draft: DraftTaskState, value: String) {
    draft.authUsername = value
}

private fun authPasswordChanged(draft: DraftTaskState, value: String) {
    draft.authPassword = value
}

/**
 * Numeric fields are stored as the raw typed text without parsing, so empty or non-numeric input
 * reaches the draft unchanged.
 */
private fun countChanged(draft: DraftTaskState, value: String) {
    draft.count = value
}

private fun delayMsChanged(draft: DraftTaskState, value: String) {
    draft.delayMs = value
}

private fun startDelayMsChanged(draft: DraftTaskState, value: String) {
    draft.startDelayMs = value
}

private fun timeoutMsChanged(draft: DraftTaskState, value: String) {
    draft.timeoutMs = value
}

private fun maxFailureCountChanged(draft: DraftTaskState, value: String) {
    draft.maxFailureCount = value
}

private fun maxFailureRateChanged(draft: DraftTaskState, value: String) {
    draft.maxFailureRate = value
}

private fun enabledChanged(draft: DraftTaskState, value: Boolean) {
    draft.enabled = value
}

private fun stopOnFailureChanged(draft: DraftTaskState, value: Boolean) {
    draft.stopOnFailure = value
}

// Shows the placeholder behind the inner text field while the value is empty.
@Composable
private fun basicTextAreaContent(
    value: String,
    placeholder: String,
    innerTextField: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // The placeholder shows only while the value is empty; an empty placeholder draws nothing.
        if (value.isEmpty() && placeholder.isNotEmpty()) {
            Text(
                text = placeholder,
                color = JBColors.TEXT_DISABLED,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        // Drawn last, so the text field sits above the placeholder inside the Box.
        innerTextField()
    }
}

// Cached list instances for EnumEntries
private object EntriesMappings {
    /**
     * These are read once, when the object is first accessed, and every later use shares the same
     * list instances.
     */
    val requestMethodEntries = RequestMethod.entries
    val requestContentTypeEntries = RequestContentType.entries
    val requestAuthTypeEntries = RequestAuthType.entries
}
