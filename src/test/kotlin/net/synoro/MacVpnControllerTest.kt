package net.synoro

import java.io.File
import java.net.ConnectException
import java.net.Socket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import net.synoro.desktop.MacVpnController
import net.synoro.shared.data.model.VlessConfig

/** Runs the controller with stubs/bin/xray (microsocks behind it) in a temporary user.home. */
class MacVpnControllerTest {
    private val config = VlessConfig("127.0.0.1", 8443, "u-1", "pk", "sid", "localhost", "", "reality", false, "DE")

    private fun withHome(xray: String, block: (MacVpnController) -> Unit) {
        val oldHome = System.getProperty("user.home")
        val home = Files.createTempDirectory("synoro-home").toFile()
        try {
            val appDir = File(home, "Library/Application Support/SynoRo").apply { mkdirs() }
            File(appDir, "xray").apply { writeText(xray); setExecutable(true) }
            System.setProperty("user.home", home.path)
            block(MacVpnController())
        } finally {
            System.setProperty("user.home", oldHome)
            home.deleteRecursively()
        }
    }

    private fun socksGreeting(): ByteArray = Socket("127.0.0.1", 10808).use { s ->
        s.soTimeout = 3000
        s.getOutputStream().write(byteArrayOf(5, 1, 0))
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
        Thread.sleep(300)
        assertFailsWith<ConnectException> { socksGreeting() }
    }

    @Test
    fun startFailsWhenXrayDoesNotListen() = withHome("#!/bin/sh\nexit 1\n") { vpn ->
        val e = assertFailsWith<IllegalStateException> { runBlocking { vpn.startVpn(config) } }
        kotlin.test.assertEquals("Xray failed to start SOCKS5 proxy", e.message)
    }
}
