/*
 * Holds the client's state as read-only StateFlows over private MutableStateFlows and moves it
 * between disconnected, connecting and connected. init fills the lists, and the select methods
 * keep at most one target chosen. connectOrDisconnect fetches the choice's config and starts the
 * VPN on a background scope, and a later call stops it. onCleared cancels that scope.
 */
package net.synoro.shared.viewmodel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.synoro.shared.data.api.SynoRoApi
import net.synoro.shared.data.model.CustomServer
import net.synoro.shared.data.model.Region

/**
 * State of the client: the regions and custom servers from the API, the chosen one, and the
 * connection. Connecting fetches the chosen one's config from the API and hands it to [vpnController].
 */
class MainViewModel(
    private val api: SynoRoApi,
    private val vpnController: VpnController,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later connect or
     * disconnect calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _regions = MutableStateFlow<List<Region>>(emptyList())
    val regions: StateFlow<List<Region>> = _regions
    private val _customServers = MutableStateFlow<List<CustomServer>>(emptyList())
    val customServers: StateFlow<List<CustomServer>> = _customServers
    private val _selectedRegion = MutableStateFlow<Region?>(null)
    val selectedRegion: StateFlow<Region?> = _selectedRegion
    private val _selectedCustomServer = MutableStateFlow<CustomServer?>(null)
    val selectedCustomServer: StateFlow<CustomServer?> = _selectedCustomServer
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected
    private val _isConnecting = MutableStateFlow(false)
    val isConnecting: StateFlow<Boolean> = _isConnecting
    private val _statusText = MutableStateFlow("Disconnected")
    val statusText: StateFlow<String> = _statusText
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /** Loads the regions and custom servers. */
    suspend fun init() {
        // Regions load before custom servers; if the regions call throws, servers are never
        // requested.
        try {
            _regions.value = api.getRegions()
            _customServers.value = api.getCustomServers()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still stops; only other failures
            // become the error message.
            throw e
        } catch (e: Exception) {
            _error.value = "Could not load servers: ${e.message}"
        }
    }

    fun selectRegion(region: Region) {
        _selectedRegion.value = region
        _selectedCustomServer.value = null
    }

    fun selectCustomServer(server: CustomServer) {
        _selectedCustomServer.value = server
        _selectedRegion.value = null
    }

    /** Disconnects when connected; otherwise connects to the chosen region or server. */
    fun connectOrDisconnect() {
        if (_isConnecting.value) return
        if (_isConnected.value) {
            scope.launch { disconnect() }
            return
        }
        val region = _selectedRegion.value
        val server = _selectedCustomServer.value
        // A chosen custom server wins over a region; because the select methods clear each other,
        // normally only one of them is non-null.
        val target = server?.name ?: region?.name
        if (target == null) {
            _error.value = "Select a region or a server"
            return
        }
        _error.value = null
        // Set before launching, so a second call made before the launch finishes returns at the
        // first check.
        _isConnecting.value = true
        _statusText.value = "Connecting to $target..."
        scope.launch {
            try {
                // region!! holds here: target was non-null while server was null, so region was
                // non-null when read above.
                val config = if (server != null) api.getCustomServerConfig(server.id) else api.getRegionConfig(region!!.id)
                vpnController.startVpn(config)
                _isConnected.value = true
                _statusText.value = "Connected to $target"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = "Could not connect: ${e.message}"
                _statusText.value = "Disconnected"
            } finally {
                // Cleared on success and failure alike, so the button is enabled again either way.
                _isConnecting.value = false
            }
        }
    }

    private suspend fun disconnect() {
        try {
            // A throwing stopVpn is only reported, and the state still ends as disconnected.
            vpnController.stopVpn()
        } catch (e: Exception) {
            _error.value = "Could not disconnect cleanly: ${e.message}"
        }
        _isConnected.value = false
        _statusText.value = "Disconnected"
    }

    fun onCleared() {
        scope.cancel()
    }
}
