package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.model.request.RequestContentType
import net.dorlelio.simuflow.ui.components.JBDropdown
import net.dorlelio.simuflow.ui.state.DraftTaskState
import net.dorlelio.simuflow.ui.theme.JBColors

// Content type dropdown plus, unless the type is NONE, the request body editor.
@Composable
private fun BodyPanel(draft: DraftTaskState) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The dropdown lists options in the enum's declaration order.
        JBDropdown(
            selected = draft.contentType,
            options = RequestContentType.entries,
            onSelected = { contentTypeChanged(draft, it) },
            modifier = Modifier.width(240.dp),
            placeholder = "Content type",
            labelFor = { contentTypeLabel(it) },
        )
        // Choosing NONE only hides the editor. bodyContent is left as it is, so switching back to
        // another type brings the earlier text back.
        if (draft.contentType != RequestContentType.NONE) {
            Column {
                Text(
                    "Body",
                    color = JBColors.TEXT_SECONDARY,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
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
                            // Only RAW shows the sample JSON hint. Every other type that reaches
                            // the editor gets an empty placeholder.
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
 * Types without their own branch show their enum name. A new RequestContentType entry therefore
 * appears in the dropdown with no change here.
 */
private fun contentTypeLabel(t: RequestContentType): String = when (t) {
    RequestContentType.NONE       -> "None"
    RequestContentType.RAW        -> "Raw (JSON / text)"
    else                          -> t.name
}

/**
 * This sets only the type and never touches bodyContent. Clearing the body on a type change would
 * have to happen here.
 */
private fun contentTypeChanged(draft: DraftTaskState, t: RequestContentType) {
    draft.contentType = t
}

private fun bodyChanged(draft: DraftTaskState, s: String) {
    draft.bodyContent = s
}
