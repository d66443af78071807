package net.synoro.desktop

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

/** Базовый URL API (HTTPS). */
private const val API_BASE_URL = "https://api-server.example"

/**
 * os.name values containing "Win" select Windows; any other value falls through to the macOS
 * controller.
 */
private val IS_WINDOWS = System.getProperty("os.name").contains("Win", ignoreCase = true)

/**
 * Фабрика VPN-контроллера по платформе: Windows или macOS.
 */
internal fun createVpnController(): net.synoro.shared.viewmodel.VpnController =
    if (IS_WINDOWS) WindowsVpnController() else MacVpnController()

/**
 * A new controller is created for the window's content; the API base URL is passed through as is.
 */
fun main() {
    application {
        Window(onCloseRequest = ::exitApplication, title = "SynoRo") {
            App(
                vpnController = createVpnController(),
                baseUrl = API_BASE_URL,
            )
        }
    }
}
