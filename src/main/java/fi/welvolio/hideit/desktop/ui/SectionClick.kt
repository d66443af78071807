package fi.welvolio.hideit.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow

import fi.welvolio.hideit.desktop.Section

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * A click on a section row: closes the sections list and scrolls the text so that the section's
 * line is at the top.
 */
class SectionClick(
    private val section: Section,
    private val showSections: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val textLayoutResult: MutableState<TextLayoutResult?>,
    private val verticalScrollState: ScrollState,
    private val editedContent: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Read before the list is hidden, so the wait below skips the layout measured beside the
        // list.
        val narrowed = textLayoutResult.value
        showSections.value = false
        // Suspends until onTextLayout delivers a layout other than narrowed.
        coroutineScope.launch {
            // Without the list the text is wider and wraps anew, so the line top is taken from the
            // first layout made after the list closed.
            val layout = snapshotFlow { textLayoutResult.value }.filterNotNull().first { it !== narrowed }
            // The offset is clamped to the text now shown, which an edit may have made shorter.
            val offset = section.charOffset
                .coerceAtMost(editedContent.value.length)
                .coerceAtMost(layout.layoutInput.text.length)
            // getLineForOffset accepts the text length itself, which is why the clamp allows an
            // offset equal to it. The line top in pixels is truncated to a whole scroll position.
            val top = layout.getLineTop(layout.getLineForOffset(offset)).toInt()
            verticalScrollState.animateScrollTo(top)
        }
    }
}

/**
 * A single ellipsized line keeps a long title from making its row taller.
 */
@Composable
fun SectionHeadline(section: Section) {
    Text(section.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
