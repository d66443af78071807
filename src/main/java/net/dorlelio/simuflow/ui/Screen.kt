/*
 * Closed set of screens to switch on; only Run carries data, the flow.
 */
package net.dorlelio.simuflow.ui

import net.dorlelio.simuflow.model.flow.Flow

sealed class Screen {
    object FlowList : Screen()
    object FlowEditor : Screen()
    object TaskEditor : Screen()
    data class Run(val flow: Flow) : Screen()
}
