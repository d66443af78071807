/*
 * A stateless single-line text input built on BasicTextField, with an optional label and a
 * placeholder. The caller stores the text: each keystroke goes to onValueChange and appears only
 * once the caller passes it back as value. A remembered interaction source reports focus, which
 * switches the border colour inside the decoration box.
 */
package net.dorlelio.simuflow.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.ui.theme.JBColors

/** A one-line input with an optional label above it; the border turns accent while focused. */
@Composable
fun JBTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String = "",
    monospace: Boolean = false,
    isPassword: Boolean = false,
) {
    // Handed to BasicTextField so its focus events can be read back below; remembered so the focus
    // state survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // Input and placeholder share this family, so the placeholder looks like the text that
    // replaces it.
    val family = if (monospace) FontFamily.Monospace else FontFamily.SansSerif

    Column(modifier) {
        if (label != null) JBFieldLabel(label)
        // singleLine keeps the input to one line. isPassword masks only what is drawn;
        // onValueChange still receives the plain text.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            interactionSource = interactionSource,
            textStyle = TextStyle(color = JBColors.TEXT_PRIMARY, fontSize = 13.sp, fontFamily = family),
            cursorBrush = SolidColor(JBColors.ACCENT),
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(JBColors.BG_INPUT, RoundedCornerShape(4.dp))
                        .border(1.dp, if (focused) JBColors.BORDER_FOCUS else JBColors.BORDER, RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 7.dp),
                ) {
                    // The placeholder shows only while the value is empty and a placeholder was
                    // given; it goes away as soon as one character is typed.
                    if (value.isEmpty() && placeholder.isNotEmpty()) {
                        Text(placeholder, color = JBColors.TEXT_DISABLED, fontSize = 13.sp, fontFamily = family)
                    }
                    // inner() draws the editable text and cursor; it is called once, after the
                    // placeholder, so both sit at the same padded position inside the bordered
                    // Box.
                    inner()
                }
            },
        )
    }
}

/** The small label above a field, shared by JBTextField and JBDropdown. */
@Composable
internal fun JBFieldLabel(label: String) {
    // Drawn in the secondary colour at 12sp, with a 4dp gap before the field below it.
    Text(
        label,
        color = JBColors.TEXT_SECONDARY,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(bottom = 4.dp),
    )
}
