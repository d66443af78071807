package net.synoro.shared.viewmodel

import net.synoro.shared.data.model.VlessConfig

/** Starts and stops the platform's VPN for a VLESS config. */
interface VpnController {
    /**
     * A throw here makes the connect fail with its message shown as the error.
     */
    suspend fun startVpn(config: VlessConfig)
    suspend fun stopVpn()
}
