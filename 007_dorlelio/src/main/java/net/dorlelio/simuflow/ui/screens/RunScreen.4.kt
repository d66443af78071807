package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.model.task.TaskRun
import net.dorlelio.simuflow.ui.components.JBDivider
import net.dorlelio.simuflow.ui.theme.JBColors

// Draws one run in a list with its index, status, code, duration and error; when expanded,
// it also shows the response headers, the body, or the error.
@Composable
private fun RunRow(index: Int, run: TaskRun) {
    val expanded = remember { mutableStateOf(false) }
    val resp = run.response
    val body = resp?.body
    val headers = resp?.headers
    // A whitespace-only body counts as absent, so it neither enables expanding nor gets a Body
    // section.
    val hasBody = !body.isNullOrBlank()
    val hasHeaders = !headers.isNullOrEmpty()
    val hasError = !run.errorMessage.isNullOrBlank()
    // This gates both the click handler and the arrow, so a run with no headers, no body and no
    // error can't be expanded.
    val hasDetails = hasBody || hasHeaders || hasError

    Column(modifier = Modifier.fillMaxWidth()) {
        // Header row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (hasDetails) Modifier.clickable { expanded.value = !expanded.value }
                    else Modifier
                )
                .padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("$index", fontSize = 12.sp, color = JBColors.TEXT_DISABLED, modifier = Modifier.width(32.dp))
            if (run.isSuccess) {
                Text("✓ ok", fontSize = 12.sp, color = JBColors.SUCCESS, modifier = Modifier.width(70.dp))
            } else {
                Text("✗ fail", fontSize = 12.sp, color = JBColors.ERROR, modifier = Modifier.width(70.dp))
            }
            // With no response, a dash fills the status column so the later columns stay aligned.
            Text("${run.response?.statusCode ?: "—"}", fontSize = 12.sp, color = JBColors.TEXT_PRIMARY, fontFamily = FontFamily.Monospace, modifier = Modifier.width(50.dp))
            Text("${run.durationMs}ms", fontSize = 12.sp, color = JBColors.TEXT_SECONDARY, modifier = Modifier.width(80.dp))
            if (hasError) {
                // hasError means the message is non-null and non-blank here. A single line keeps
                // the header row's height fixed; the full text shows in the Error section when
                // expanded.
                Text(run.errorMessage!!, fontSize = 11.sp, color = JBColors.ERROR, maxLines = 1, modifier = Modifier.weight(1f))
            } else {
                Spacer(Modifier.weight(1f))
            }
            if (hasDetails) {
                Text(
                    text = if (expanded.value) "▲" else "▼",
                    fontSize = 10.sp,
                    color = JBColors.TEXT_SECONDARY,
                )
            }
        }

        // Expanded details: headers, body or error
        if (expanded.value) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 32.dp, bottom = 6.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(JBColors.BG_SECONDARY)
                    .border(1.dp, JBColors.BORDER, RoundedCornerShape(4.dp))
                    .padding(10.dp),
            ) {
                if (hasHeaders) {
                    Text("Headers", fontSize = 11.sp, color = JBColors.TEXT_SECONDARY, fontWeight = FontWeight.SemiBold)
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // hasHeaders means the map is non-null and non-empty here.
                        headers!!.forEach { header ->
                            Row(verticalAlignment = Alignment.Top) {
                                Text("${header.key}: ", fontSize = 11.sp, color = JBColors.TEXT_SECONDARY, fontFamily = FontFamily.Monospace)
                                // A null header value still prints as "key: " with nothing after
                                // it.
                                Text(header.value ?: "", fontSize = 11.sp, color = JBColors.TEXT_PRIMARY, fontFamily = FontFamily.Monospace)
                            }
                        }
                    }
                }
                if (hasBody) {
                    // The divider appears only when both sections are present, never above a lone
                    // body.
                    if (hasHeaders) JBDivider()
                    Text("Body", fontSize = 11.sp, color = JBColors.TEXT_SECONDARY, fontWeight = FontWeight.SemiBold)
                    val scroll = rememberScrollState()
                    Box(modifier = Modifier.fillMaxWidth().horizontalScroll(scroll)) {
                        // With wrapping off, long body lines stay intact and are read by scrolling
                        // sideways inside the full-width box.
                        Text(body!!, fontSize = 11.sp, color = JBColors.TEXT_PRIMARY, fontFamily = FontFamily.Monospace, softWrap = false)
                    }
                }
                // The error gets its own section only when there is no body. With a body, the
                // error appears only in the truncated header-row text.
                if (!hasBody && hasError) {
                    Text("Error", fontSize = 11.sp, color = JBColors.TEXT_SECONDARY, fontWeight = FontWeight.SemiBold)
                    Text(run.errorMessage!!, fontSize = 11.sp, color = JBColors.ERROR, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}
