/*
 * Runs cleanup on the VPN controller when the owning effect is disposed, and skips controllers
 * that are not CleanupCapable.
 */
package net.synoro.desktop

import androidx.compose.runtime.DisposableEffectResult

import net.synoro.shared.viewmodel.VpnController

class VpnControllerDisposable(
    private val vpnController: VpnController
) : DisposableEffectResult {
    override fun dispose() {
        (vpnController as? CleanupCapable)?.cleanup()
    }
}
