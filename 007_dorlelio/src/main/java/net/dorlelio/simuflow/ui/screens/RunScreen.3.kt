package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.ui.components.JBDivider
import net.dorlelio.simuflow.ui.components.MethodBadge
import net.dorlelio.simuflow.ui.theme.JBColors

// Card that lists one task's latest result, with its status line, stat chips, expand toggle
// and the table of runs.
// Members used here but declared elsewhere in the file:
// private fun RunRow(index: Int, run: TaskRun)
// private fun StatChip(text: String, color: Color)
@Composable
private fun TaskResultCard(snap: TaskSnapshot) {
    // Starts collapsed and is remembered per card, so it survives recomposition but is not reset
    // when a new result arrives.
    var expanded by remember { mutableStateOf(false) }
    // Read once into a local so every null check below refers to the same value and lets the
    // compiler smart-cast it.
    val result = snap.result

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(JBColors.BG_SECONDARY)
            .border(1.dp, JBColors.BORDER, RoundedCornerShape(6.dp))
    ) {
        // header row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = result != null) { expanded = !expanded }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Status dot
            val dotColor = when {
                // Order matters: a running task shows the warning colour even if it still holds a
                // previous result, and only a finished, non-null result is checked for failures.
                snap.isRunning -> JBColors.WARNING
                result == null -> JBColors.TEXT_DISABLED
                result.failureCount > 0 -> JBColors.ERROR
                else -> JBColors.SUCCESS
            }
            // A corner radius of half the 8dp size makes the dot a circle.
            Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(dotColor))
            Spacer(Modifier.width(10.dp))

            snap.task.request?.let { MethodBadge(it.method) }
            Spacer(Modifier.width(8.dp))

            Column(Modifier.weight(1f)) {
                Text(snap.task.name, color = JBColors.TEXT_PRIMARY, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                snap.task.request?.let {
                    Text(it.url, color = JBColors.TEXT_SECONDARY, fontSize = 11.sp, maxLines = 1)
                }
            }

            if (snap.isRunning) {
                Text("Running…", color = JBColors.WARNING, fontSize = 12.sp)
            } else if (result != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    StatChip("${result.successCount} ok", JBColors.SUCCESS)
                    StatChip("${result.failureCount} fail",
                        if (result.failureCount > 0) JBColors.ERROR else JBColors.TEXT_DISABLED)
                    StatChip("avg ${result.avgDurationMs}ms", JBColors.TEXT_SECONDARY)
                    // The arrow is hidden while running, yet the header stays clickable if an
                    // earlier result exists, so the table can still open.
                    Text(if (expanded) "▲" else "▼", color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
                }
            } else {
                Text("Waiting…", color = JBColors.TEXT_DISABLED, fontSize = 12.sp)
            }
        }

        // expanded run table
        if (expanded && result != null && result.runs.isNotEmpty()) {
            JBDivider()
            Column(
                modifier = Modifier.fillMaxWidth().background(JBColors.BG_PRIMARY).padding(horizontal = 14.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // header
                Row(modifier = Modifier.padding(bottom = 4.dp)) {
                    Text("#", Modifier.width(32.dp), color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
                    Text("Status", Modifier.width(70.dp), color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
                    Text("Code", Modifier.width(50.dp), color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
                    Text("Duration", Modifier.width(80.dp), color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
                    Text("Error", color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
                }
                JBDivider()
                // Numbering is 1-based: the first run is labelled 1.
                result.runs.forEachIndexed { i, run -> RunRow(i + 1, run) }
            }
        }
    }
}
