package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.ui.components.JBCheckbox
import net.dorlelio.simuflow.ui.components.JBDivider
import net.dorlelio.simuflow.ui.components.JBTextField
import net.dorlelio.simuflow.ui.state.DraftTaskState
import net.dorlelio.simuflow.ui.theme.JBColors

// Settings panel: execution, failure handling and task-enabled fields,
// each bound to the draft task state.
@Composable
private fun SettingsPanel(draft: DraftTaskState) {
    // The scroll modifier comes before padding, so the 20dp padding sits inside the scrolled
    // content and scrolls with it instead of framing a fixed viewport.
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
        JBDivider()

        // Top alignment keeps field labels level when the fields in a row differ in height.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each edit is written straight into the draft, so these fields have no local copy and
            // show whatever the draft holds.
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
            // Weight 2f leaves the timeout field one third of the row, so it lines up under the
            // first of the three run fields above.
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
            // The placeholder is only a hint shown while the field is empty; it does not put a
            // value into the draft.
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
            // Weight 1f makes this a three-way split, keeping both failure fields in the same
            // column widths as the rows above.
            Spacer(modifier = Modifier.weight(1f))
        }

        // The two flags are set independently of each other and of the fields above.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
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
