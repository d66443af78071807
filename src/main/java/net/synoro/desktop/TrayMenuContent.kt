/*
 * Builds the system tray menu from connection flags and the region and server lists, sending
 * connect actions to the view model. Its middle section follows state: a live connection offers
 * Disconnect, a pending one shows a disabled label, and otherwise each non-empty list becomes a
 * submenu. Showing the window bumps the counter that BringToFrontEffect watches.
 */
package net.synoro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope

import net.synoro.shared.data.api.SynoRoApi
import net.synoro.shared.data.model.CustomServer
import net.synoro.shared.data.model.Region
import net.synoro.shared.viewmodel.MainViewModel
import net.synoro.shared.viewmodel.VpnController

/**
 * Tray menu: status line, Connect/Disconnect, Connect to Region/Server, Show or Hide Window, Quit.
 */
@Composable
internal fun MenuScope.TrayMenuContent(
    statusText: String,
    isConnected: Boolean,
    isConnecting: Boolean,
    regions: State<List<Region>>,
    customServers: State<List<CustomServer>>,
    viewModel: MainViewModel,
    vpnController: VpnController,
    api: SynoRoApi,
    application: ApplicationScope,
    isWindowVisible: MutableState<Boolean>,
    bringToFrontTrigger: MutableState<Int> // Increment to bring window to front
) {
    // The status text sits in a disabled item, so it reads as a label and cannot be clicked.
    Item(statusText, enabled = false, onClick = {})
    Separator()
    // When both flags are true, the connected branch wins.
    when {
        isConnected -> {
            Item("Disconnect", onClick = { viewModel.connectOrDisconnect() })
        }
        isConnecting -> Item("Connecting...", enabled = false, onClick = {})
        else -> {
            // An empty list drops its submenu, so with both lists empty the idle menu has no
            // connect entry.
            if (regions.value.isNotEmpty()) {
                Menu("Connect to Region") {
                    ConnectToRegionItems(regions, viewModel)
                }
            }
            if (customServers.value.isNotEmpty()) {
                Menu("Connect to Server") {
                    ConnectToServerItems(customServers, viewModel)
                }
            }
        }
    }
    Separator()
    // Only showing the window bumps the counter, so hiding never raises the window.
    Item(
        if (isWindowVisible.value) "Hide Window" else "Show Window",
        onClick = {
            isWindowVisible.value = !isWindowVisible.value
            if (isWindowVisible.value) {
                // Trigger the LaunchedEffect to bring window to front
                bringToFrontTrigger.value = bringToFrontTrigger.value + 1
            }
        }
    )
    // Shutdown runs in a set order: controller cleanup, skipped if the controller is not
    // CleanupCapable, then the view model, the API client, and finally the application exit.
    Item("Quit", onClick = {
        (vpnController as? CleanupCapable)?.cleanup()
        viewModel.onCleared()
        api.close()
        application.exitApplication()
    })
}
