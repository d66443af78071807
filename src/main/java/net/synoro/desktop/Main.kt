package net.synoro.desktop

import androidx.compose.runtime.remember
import androidx.compose.ui.window.application
import net.synoro.shared.viewmodel.VpnController

/** Базовый URL API (HTTPS); the system property synoro.api.url or the variable SYNORO_API_URL points it elsewhere. */
private val API_BASE_URL = System.getProperty("synoro.api.url")
    ?: System.getenv("SYNORO_API_URL")
    ?: "https://api-server.example"

/**
 * os.name values containing "Win" select Windows; any other value falls through to the macOS
 * controller.
 */
private val IS_WINDOWS = System.getProperty("os.name").contains("Win", ignoreCase = true)

/**
 * Фабрика VPN-контроллера по платформе: Windows или macOS.
 */
internal fun createVpnController(): VpnController =
    if (IS_WINDOWS) WindowsVpnController() else MacVpnController()

/**
 * App owns the tray and the window, so it is called in the application scope; the API base URL is
 * passed through as is.
 */
fun main() {
    application {
        App(
            vpnController = remember { createVpnController() },
            baseUrl = API_BASE_URL,
        )
    }
}
