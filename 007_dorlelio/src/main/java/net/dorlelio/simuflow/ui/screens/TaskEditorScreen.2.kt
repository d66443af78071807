package net.dorlelio.simuflow.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import net.dorlelio.simuflow.ui.components.JBDivider
import net.dorlelio.simuflow.ui.components.JBTabRow
import net.dorlelio.simuflow.ui.components.KeyValueEditor
import net.dorlelio.simuflow.ui.state.DraftHeader
import net.dorlelio.simuflow.ui.state.DraftParam
import net.dorlelio.simuflow.ui.state.DraftTaskState
import net.dorlelio.simuflow.ui.theme.JBColors

@Composable
private fun RequestPanel(draft: DraftTaskState) {
    // Index into subTabs. It has no remember key, so it keeps its tab across recompositions even
    // when a different draft is passed in.
    var subTab by remember { mutableStateOf(0) }
    val subTabs = listOf("Headers", "Params", "Body", "Auth")

    Column(Modifier.fillMaxSize()) {
        JBTabRow(
            tabs = subTabs,
            selected = subTab,
            onSelect = { subTab = it },
            modifier = Modifier.background(JBColors.BG_PRIMARY)
        )
        JBDivider()
        // One scroll state serves all four panels, so switching tabs keeps the previous panel's
        // offset.
        Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Branch numbers must follow the order of subTabs. Reordering one without the other
            // puts the wrong panel under a label, and an index outside 0..3 renders nothing.
            when (subTab) {
                // removeAt throws if the index passed to onRemove is outside the list.
                0 -> KeyValueEditor(
                    rows = draft.headers,
                    onAdd = { draft.headers.add(DraftHeader()) },
                    onRemove = { draft.headers.removeAt(it) }
                )
                1 -> KeyValueEditor(
                    rows = draft.params,
                    onAdd = { draft.params.add(DraftParam()) },
                    onRemove = { draft.params.removeAt(it) }
                )
                2 -> BodyPanel(draft)
                3 -> AuthPanel(draft)
            }
        }
    }
}
