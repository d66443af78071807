/*
 * Small outlined labels. MethodBadge picks a colour for each request method and StatusBadge takes
 * one from the caller. Both hand text, colour and font to the private Badge, which draws every
 * badge the same way so they line up in a row.
 */
package net.dorlelio.simuflow.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.dorlelio.simuflow.model.request.RequestMethod
import net.dorlelio.simuflow.ui.theme.JBColors

/** The method name in its JBColors method colour. */
@Composable
fun MethodBadge(method: RequestMethod) {
    // The when covers every RequestMethod constant with no else, so adding a constant fails to
    // compile until it gets a colour here.
    val color = when (method) {
        RequestMethod.GET -> JBColors.METHOD_GET
        RequestMethod.POST -> JBColors.METHOD_POST
        RequestMethod.PUT -> JBColors.METHOD_PUT
        RequestMethod.DELETE -> JBColors.METHOD_DELETE
        RequestMethod.PATCH -> JBColors.METHOD_PATCH
    }
    // The enum name is the text as it stands, e.g. PATCH, drawn in monospace.
    Badge(method.name, color, FontFamily.Monospace)
}

/** A short state label, in the given colour on a dark tint of it. */
@Composable
fun StatusBadge(text: String, color: Color) {
    // Same pill as MethodBadge, only in sans-serif.
    Badge(text, color, FontFamily.SansSerif)
}

@Composable
private fun Badge(text: String, color: Color, family: FontFamily) {
    // The text keeps the full colour, while the fill uses it at 15% alpha and the border at 50%;
    // padding comes last in the chain, so fill and border surround the padded text.
    Text(
        text,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = family,
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), RoundedCornerShape(3.dp))
            .border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(3.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
