package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.ui.theme.JBColors

// Stacks a dim label above a bold value in a column.
@Composable
private fun SummaryStat(
    label: String,
    value: String,
    color: Color = JBColors.TEXT_PRIMARY,
) {
    // Start alignment keeps the label and value left edges flush.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = JBColors.TEXT_SECONDARY, fontSize = 11.sp)
        // Only the value takes the caller's color; the label always stays TEXT_SECONDARY, so
        // differently tinted stats keep matching labels.
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}
