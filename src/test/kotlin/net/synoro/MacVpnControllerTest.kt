/*
 * Drives MacVpnController and WindowsVpnController against stub binaries in a throwaway home
 * directory, probing local port 10808 to tell whether a SOCKS5 proxy is up. withTempHome swaps the
 * user.home property and restores it afterwards. withHome writes an xray script into the Mac
 * application folder before building the controller. The tests cover start and stop, cleanup while
 * a start is still under way, saving and reading back a region, and a start whose xray exits at
 * once.
 */
package net.synoro

import java.io.File
import java.net.ConnectException
import java.net.Socket
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import net.synoro.desktop.MacVpnController
import net.synoro.desktop.WindowsVpnController
import net.synoro.shared.data.model.Region
import net.synoro.shared.data.model.VlessConfig

/** Runs the controllers with stubs/bin/xray (microsocks behind it) and stubs/bin-win/sing-box.exe in a temporary user.home. */
class MacVpnControllerTest {
    private val config = VlessConfig("127.0.0.1", 8443, "u-1", "pk", "sid", "localhost", "", "reality", false, "DE")

    private fun withTempHome(block: (File) -> Unit) {
        val oldHome = System.getProperty("user.home")
        val home = Files.createTempDirectory("synoro-home").toFile()
        try {
            // Set before block runs, so anything the block constructs sees the temporary home.
            System.setProperty("user.home", home.path)
            block(home)
        } finally {
            // Restored in finally, so a failing test does not leave later tests pointing at a
            // deleted folder.
            System.setProperty("user.home", oldHome)
            home.deleteRecursively()
        }
    }

    private fun withHome(xray: String, block: (MacVpnController) -> Unit) = withTempHome { home ->
        val appDir = File(home, "Library/Application Support/SynoRo").apply { mkdirs() }
        // A freshly written file has no execute bit, so setExecutable is needed before it can be
        // run.
        File(appDir, "xray").apply { writeText(xray); setExecutable(true) }
        block(MacVpnController())
    }

    /**
     * Socket throws ConnectException when nothing listens on 10808, which is what the after-stop
     * checks rely on.
     */
    private fun socksGreeting(): ByteArray = Socket("127.0.0.1", 10808).use { s ->
        s.soTimeout = 3000
        // SOCKS5 greeting: version 5, one method offered, method 0 (no authentication); a server
        // that accepts it answers 5, 0.
        s.getOutputStream().write(byteArrayOf(5, 1, 0))
        // readNBytes returns fewer bytes if the stream closes early, so a short reply shows up in
        // the content check instead of blocking.
        s.getInputStream().readNBytes(2)
    }

    @Test
    fun startAnswersSocks5On10808AndStopEndsIt() = withHome(File("stubs/bin/xray").readText()) { vpn ->
        runBlocking { vpn.startVpn(config) }
        try {
            assertContentEquals(byteArrayOf(5, 0), socksGreeting())
        } finally {
            runBlocking { vpn.stopVpn() }
        }
        // Gives the listener time to go away after stopVpn returns before a refused connection is
        // expected.
        Thread.sleep(300)
        assertFailsWith<ConnectException> { socksGreeting() }
    }

    @Test
    fun quitWhileXrayStartsEndsIt() = withHome(File("stubs/bin/xray").readText()) { vpn ->
        val start = thread { runCatching { runBlocking { vpn.startVpn(config) } } }
        // Polls every 50 ms until the proxy answers or the start thread has ended.
        while (start.isAlive && runCatching { socksGreeting() }.isFailure) Thread.sleep(50)
        vpn.cleanup()
        start.join()
        try {
            assertFailsWith<ConnectException> { socksGreeting() }
        } finally {
            // Stopping in finally keeps a leftover proxy from holding 10808 for the next test.
            runBlocking { vpn.stopVpn() }
        }
    }

    @Test
    fun savedNamesWithCommasReadBack() = withHome("") { vpn ->
        vpn.saveActiveRegion(Region("de", "Frankfurt, DE", "DE", 2))
        assertEquals(Region("de", "Frankfurt, DE", "DE", 2), vpn.getActiveRegion())
    }

    @Test
    fun windowsCleanupWhileSingBoxStartsEndsIt() = withTempHome { home ->
        val appDir = File(home, "AppData/Roaming/SynoRo").apply { mkdirs() }
        // copyTo throws when the target exists, which the fresh temporary home rules out.
        File("stubs/bin-win/sing-box.exe").copyTo(File(appDir, "sing-box.exe")).setExecutable(true)
        val vpn = WindowsVpnController()
        val start = thread { runCatching { runBlocking { vpn.startVpn(config) } } }
        // Null while the pid file is absent or does not yet hold a whole number.
        fun pid() = File(appDir, "sing-box.pid").takeIf { it.exists() }?.readText()?.toLongOrNull()
        while (start.isAlive && pid() == null) Thread.sleep(20)
        // The !! fails the test when the start thread ended without a pid ever appearing.
        val pid = pid()!!
        vpn.cleanup()
        start.join()
        // ProcessHandle.of is empty when no such process exists, so both empty and not alive count
        // as ended.
        assertFalse(ProcessHandle.of(pid).map { it.isAlive }.orElse(false))
    }

    @Test
    fun startFailsWhenXrayDoesNotListen() = withHome("#!/bin/sh\nexit 1\n") { vpn ->
        val e = assertFailsWith<IllegalStateException> { runBlocking { vpn.startVpn(config) } }
        // The message is matched exactly, and MainViewModelTest feeds the same text to its fake
        // VPN.
        assertEquals("Xray failed to start SOCKS5 proxy", e.message)
    }
}
