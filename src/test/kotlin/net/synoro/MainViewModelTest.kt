/*
 * Runs MainViewModel against a TestApi server and a RecordingVpn, and follows its StateFlows
 * through region and server selection, connect, disconnect and failures. init runs under
 * runBlocking, so the lists it loads are read directly. Connect and disconnect results are awaited
 * on the flows.
 */
package net.synoro

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.synoro.shared.data.api.SynoRoApi
import net.synoro.shared.viewmodel.MainViewModel

class MainViewModelTest {
    /**
     * Waits up to 5000 ms for the flow to hold value; withTimeout then throws and fails the test.
     * A StateFlow hands over its current value first, so a value already reached returns at once.
     */
    private fun <T> StateFlow<T>.await(value: T) = runBlocking { withTimeout(5000) { first { it == value } } }

    @Test
    fun connectsToRegionOrServerWithTheApisConfigAndDisconnects() = TestApi(TestApi.ROUTES).use { server ->
        val vpn = RecordingVpn()
        val vm = MainViewModel(SynoRoApi(server.url), vpn)
        runBlocking { vm.init() }
        // Ids come back in the order of the /regions route, and serverCount comes from its
        // server_count.
        assertEquals(listOf("de", "nl"), vm.regions.value.map { it.id })
        assertEquals(2, vm.regions.value[0].serverCount)
        assertEquals("127.0.0.1", vm.customServers.value.single().ipAddress)

        vm.selectRegion(vm.regions.value[0])
        vm.connectOrDisconnect()
        vm.isConnected.await(true)
        // uuid-de is only served by /regions/de/config, so this proves the region's config reached
        // the VPN.
        assertEquals("uuid-de", vpn.started.single().uuid)
        vm.statusText.await("Connected to Germany")
        // The connect is over only when isConnecting is cleared; until then a click is ignored.
        vm.isConnecting.await(false)
        vm.connectOrDisconnect()
        vm.isConnected.await(false)
        assertEquals(1, vpn.stops)
        vm.statusText.await("Disconnected")

        vm.selectCustomServer(vm.customServers.value[0])
        // Picking a custom server clears the region selection.
        assertEquals(null, vm.selectedRegion.value)
        vm.connectOrDisconnect()
        vm.isConnected.await(true)
        // last, because started already holds the region's config from the first connect.
        assertEquals("uuid-home", vpn.started.last().uuid)
        vm.onCleared()
    }

    @Test
    fun errorsLeaveItDisconnected() = TestApi(TestApi.ROUTES).use { server ->
        val vpn = RecordingVpn()
        val vm = MainViewModel(SynoRoApi(server.url), vpn)
        runBlocking { vm.init() }

        vm.connectOrDisconnect()
        // With nothing selected the error is set without waiting, so it is read straight away.
        assertEquals("Select a region or a server", vm.error.value)

        // Index 1 is nl, whose config route answers 500.
        vm.selectRegion(vm.regions.value[1]) // its config answers 500
        vm.connectOrDisconnect()
        vm.isConnecting.await(false)
        // The error has to carry the status code; passing the error as the message shows it when
        // the check fails.
        assertTrue(vm.error.value!!.contains("500"), vm.error.value)
        assertFalse(vm.isConnected.value)
        // A failed config fetch never reaches the VPN.
        assertTrue(vpn.started.isEmpty())

        vpn.failWith = IllegalStateException("Xray failed to start SOCKS5 proxy")
        vm.selectRegion(vm.regions.value[0])
        vm.connectOrDisconnect()
        // The VPN's exception message is expected behind the prefix "Could not connect: ".
        vm.error.await("Could not connect: Xray failed to start SOCKS5 proxy")
        vm.isConnecting.await(false)
        assertFalse(vm.isConnected.value)
        assertEquals("Disconnected", vm.statusText.value)

        // TestApi matches whole paths, so this base URL makes every request answer 404.
        val down = MainViewModel(SynoRoApi(server.url + "/nothing"), vpn)
        runBlocking { down.init() }
        assertTrue(down.error.value!!.startsWith("Could not load servers"))
        assertTrue(down.regions.value.isEmpty())
    }
}
