/*
 * Adds one menu entry per region; clicking it selects that region and then calls
 * connectOrDisconnect.
 */
package net.synoro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.window.MenuScope
import net.synoro.shared.data.model.Region
import net.synoro.shared.viewmodel.MainViewModel

@Composable
internal fun MenuScope.ConnectToRegionItems(
    regions: State<List<Region>>,
    viewModel: MainViewModel
) {
    regions.value.forEach { region ->
        Item("[${region.id.uppercase()}] ${region.name}", onClick = {
            viewModel.selectRegion(region)
            viewModel.connectOrDisconnect()
        })
    }
}
