/*
 * The desktop entry composable. It builds one API client and one view model, collects the view
 * model's state, and shows it through a system tray icon and a main window. The tray menu receives
 * the mutable window-visibility and bring-to-front states created here, and the window content
 * receives the bring-to-front and splash states.
 */
package net.synoro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.isTraySupported

import net.synoro.shared.data.api.SynoRoApi
import net.synoro.shared.viewmodel.MainViewModel
import net.synoro.shared.viewmodel.VpnController

/**
 * The tray and the window over one view model. Closing the window hides it to the tray (the tray's
 * Quit ends the program); without a tray host it ends the program.
 */
@Composable
fun ApplicationScope.App(vpnController: VpnController, baseUrl: String) {
    // Keyed on baseUrl, so a different URL builds a new client; the view model is keyed on that
    // client and the controller, so it is rebuilt along with either.
    val api = remember(baseUrl) { SynoRoApi(baseUrl) }
    val viewModel = remember(api, vpnController) { MainViewModel(api, vpnController) }
    // Starts visible; the close handler and the tray menu both receive this state.
    val isWindowVisible = remember { mutableStateOf(true) }
    val bringToFrontTrigger = remember { mutableStateOf(0) }
    val showSplash = remember { mutableStateOf(true) }

    // regions and customServers stay State objects instead of being unwrapped with by, so the menu
    // receives the State itself; the other values are read here as plain values.
    val regions = viewModel.regions.collectAsState()
    val customServers = viewModel.customServers.collectAsState()
    val statusText by viewModel.statusText.collectAsState()
    val isConnected by viewModel.isConnected.collectAsState()
    val isConnecting by viewModel.isConnecting.collectAsState()

    // Keyed on Unit, so it starts once for the life of this composable; the next effect restarts
    // whenever a new view model is built.
    LaunchedEffect(Unit) { hideSplashAfterDelay(showSplash) }
    LaunchedEffect(viewModel) { initViewModelEffect(viewModel) }
    // Keyed on vpnController; the helper's result is the effect's result, so it runs again for a
    // new controller.
    DisposableEffect(vpnController) { VpnControllerDisposable(vpnController) }

    // Captured here because inside the tray menu lambda this refers to the menu's scope, not to
    // the ApplicationScope.
    val application = this
    Tray(
        // Plain placeholder icon whose colour tells the state: green connected, amber connecting, grey off.
        icon = ColorPainter(
            when {
                isConnected -> Color(0xFF2E7D32)
                isConnecting -> Color(0xFFF5A300)
                else -> Color(0xFF9E9E9E)
            }
        ),
        tooltip = "SynoRo: $statusText",
        menu = {
            TrayMenuContent(
                statusText = statusText,
                isConnected = isConnected,
                isConnecting = isConnecting,
                regions = regions,
                customServers = customServers,
                viewModel = viewModel,
                vpnController = vpnController,
                api = api,
                application = application,
                isWindowVisible = isWindowVisible,
                bringToFrontTrigger = bringToFrontTrigger,
            )
        },
    )

    // Without a tray host, closing cleans up the controller if it is CleanupCapable, then the view
    // model and then the client, and then ends the program.
    Window(
        onCloseRequest = {
            if (isTraySupported) {
                // With a tray host the window is only hidden; the view model and client stay alive
                // behind the tray.
                isWindowVisible.value = false
            } else {
                (vpnController as? CleanupCapable)?.cleanup()
                viewModel.onCleared()
                api.close()
                exitApplication()
            }
        },
        visible = isWindowVisible.value,
        title = "SynoRo",
    ) {
        // this here is the window's scope, which is passed on to the content.
        MainWindowContent(bringToFrontTrigger, showSplash, viewModel).Content(this)
    }
}
