/*
 * Adds one menu entry per custom server; clicking it selects that server and then calls
 * connectOrDisconnect.
 */
package net.synoro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.window.MenuScope
import net.synoro.shared.data.model.CustomServer
import net.synoro.shared.viewmodel.MainViewModel

@Composable
internal fun MenuScope.ConnectToServerItems(
    servers: State<List<CustomServer>>,
    viewModel: MainViewModel
) {
    // Reading the State here re-runs this when the list changes; an empty list adds no entries.
    servers.value.forEach { server ->
        Item("${server.name} (${server.ipAddress})", onClick = {
            viewModel.selectCustomServer(server)
            viewModel.connectOrDisconnect()
        })
    }
}
