/*
 * Renders one clickable row of a section list. Each call to invoke looks up the Section at the
 * given lazy-list index, shows its headline, and attaches a SectionClick handler that shares this
 * instance's states: section visibility, text layout, scroll and edited text.
 */
package fi.welvolio.hideit.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLayoutResult

import fi.welvolio.hideit.desktop.Section

import kotlinx.coroutines.CoroutineScope

class SectionItemContent(
    private val items: List<Section>,
    private val coroutineScope: CoroutineScope,
    private val verticalScrollState: ScrollState,
    private val showSections: MutableState<Boolean>,
    private val textLayoutResult: MutableState<TextLayoutResult?>,
    private val editedContent: MutableState<String>)
{
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must be within items, or the lookup throws instead of drawing a row.
        val section = items[index]
        // Click handler is rebuilt only when the scope, scroll state or section changes
        val onClick = remember(coroutineScope, verticalScrollState, section) {
            SectionClick(
                section, showSections, coroutineScope, textLayoutResult, verticalScrollState, editedContent)
        }
        ListItem(
            headlineContent = { SectionHeadline(section) },
            modifier = Modifier.clickable(onClick = onClick)
        )
        // Drawn after every row, including the last, so the list ends with a divider.
        HorizontalDivider()
    }
}
