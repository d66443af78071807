/*
 * Runs a local Xray process as a SOCKS5 proxy on macOS and points the active network services at
 * it, and stores the chosen config, region and custom server as small JSON files in the app
 * directory. Creating the controller copies the bundled binaries into that directory. startVpn
 * then writes the Xray config, launches Xray, records its pid, confirms the SOCKS port is
 * listening and turns the system proxy on. stopVpn and cleanup undo these steps in reverse order.
 * They all share xrayProcess, running and savedProxyInterfaces.
 */
package net.synoro.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.synoro.shared.data.model.CustomServer
import net.synoro.shared.data.model.Region
import net.synoro.shared.data.model.VlessConfig
import net.synoro.shared.util.XrayConfigGenerator
import net.synoro.shared.viewmodel.VpnController

class MacVpnController : VpnController, CleanupCapable {

    /**
     * Created on first access, which happens during init through extractBundledBinaries. mkdirs
     * makes sure every later File(appDir, ...) has a parent directory to write into.
     */
    private val appDir: File by lazy {
        val dir = File(
            System.getProperty("user.home"),
            "Library/Application Support/SynoRo"
        )
        dir.mkdirs()
        dir
    }

    @Volatile
    private var xrayProcess: Process? = null

    @Volatile
    private var running = false

    /**
     * Remembers the services that enableSystemProxy switched on, so disableSystemProxy turns off
     * those same services even if the list of services has changed since. Empty means nothing has
     * been recorded.
     */
    private var savedProxyInterfaces: List<String> = emptyList()

    init {
        extractBundledBinaries()
    }

    // -------------------------------------------------------------------------
    // VpnController interface
    // -------------------------------------------------------------------------

    override suspend fun startVpn(config: VlessConfig) {
        withContext(Dispatchers.IO) {
            // A second start first tears down the running session, so two Xray processes never
            // compete for the SOCKS port.
            if (running) stopVpn()

            // Write Xray config
            val xrayConfigFile = File(appDir, "xray_config.json")
            xrayConfigFile.writeText(XrayConfigGenerator.generate(config))

            // Start Xray with config (SOCKS5 proxy expected on port 10808)
            val xrayBinary = File(appDir, "xray").absolutePath
            val xrayPb = ProcessBuilder(
                xrayBinary, "run", "-c", xrayConfigFile.absolutePath
            )
                .redirectErrorStream(true)
                .directory(appDir)
            // If the binary is missing, start throws before running or the pid file changes, so
            // the exception reaches the caller.
            xrayProcess = xrayPb.start()

            // Save PID so the process can be killed later
            val xrayPid = xrayProcess?.pid() ?: -1L
            File(appDir, "xray.pid").writeText(xrayPid.toString())
            println("SynoRo: Xray started (pid=$xrayPid)")

            // Log Xray output in background
            xrayProcess?.inputStream?.let { stream ->
                Thread({
                    // The output has to be drained, because with stderr merged in, an unread pipe
                    // could fill up and stall Xray. The thread is a daemon so it never keeps the
                    // JVM alive.
                    stream.bufferedReader().forEachLine { line ->
                        println("Xray: $line")
                    }
                }, "xray-log").apply { isDaemon = true; start() }
            }

            // Wait a moment for Xray to bind port 10808
            Thread.sleep(2000)

            // Verify Xray is listening
            val check = ProcessBuilder("lsof", "-i", ":${XrayConfigGenerator.SOCKS_PORT}").start()
            // The output is read fully before waitFor so that lsof cannot block on a full pipe
            // while this thread waits for it to exit.
            val lsofOut = check.inputStream.bufferedReader().readText()
            check.waitFor()
            // lsof marks a listening TCP socket with LISTEN. Any other result, including empty
            // output when nothing holds the port, counts as a failed start.
            if (!lsofOut.contains("LISTEN")) {
                println("SynoRo: ERROR - Xray is not listening on port 10808")
                xrayProcess?.destroyForcibly()
                xrayProcess = null
                throw IllegalStateException("Xray failed to start SOCKS5 proxy")
            }

            // Set macOS system SOCKS5 proxy
            enableSystemProxy()

            // This is set only after the proxy is on, so stopVpn treats a half-started session as
            // not running; cleanup still finds its Xray through xrayProcess.
            running = true
            println("SynoRo: VPN connected via SOCKS5 proxy for ${config.address}:${config.port}")
        }
    }

    /**
     * The proxy is turned off before Xray is killed, so that services stop pointing at the local
     * port before it closes.
     */
    override suspend fun stopVpn() {
        withContext(Dispatchers.IO) {
            println("SynoRo: Stopping VPN...")

            // 1. Disable system SOCKS5 proxy
            disableSystemProxy()

            // 2. Kill Xray
            xrayProcess?.destroyForcibly()
            xrayProcess = null
            // The pid file covers a process that the handle no longer reaches. kill with no signal
            // option sends SIGTERM, errors are ignored, and the file is deleted either way.
            val pidFile = File(appDir, "xray.pid")
            if (pidFile.exists()) {
                try {
                    val pid = pidFile.readText().trim()
                    ProcessBuilder("kill", pid).start().waitFor()
                } catch (_: Exception) {}
                pidFile.delete()
            }

            running = false
            println("SynoRo: VPN stopped")
        }
    }

    // -------------------------------------------------------------------------
    // System proxy management
    // -------------------------------------------------------------------------

    private fun enableSystemProxy() {
        // For each service, the first call sets host and port and the second turns the proxy on.
        // exec only logs failures, so a service is still recorded even if its command failed.
        val interfaces = getActiveNetworkServices()
        for (iface in interfaces) {
            exec("networksetup", "-setsocksfirewallproxy", iface, "127.0.0.1", XrayConfigGenerator.SOCKS_PORT.toString())
            exec("networksetup", "-setsocksfirewallproxystate", iface, "on")
            println("SynoRo: SOCKS5 proxy enabled on '$iface'")
        }
        savedProxyInterfaces = interfaces
    }

    private fun disableSystemProxy() {
        // If no services were recorded, the proxy is turned off on every service listed right now.
        val interfaces = savedProxyInterfaces.ifEmpty { getActiveNetworkServices() }
        for (iface in interfaces) {
            exec("networksetup", "-setsocksfirewallproxystate", iface, "off")
            println("SynoRo: SOCKS5 proxy disabled on '$iface'")
        }
        savedProxyInterfaces = emptyList()
    }

    /**
     * In the listing from networksetup, the first line is a note that begins "An asterisk", and
     * disabled services carry a leading "*". For example, the lines "An asterisk...", "Wi-Fi" and
     * "*Thunderbolt Bridge" reduce to ["Wi-Fi"]. If the command cannot run, the result falls back
     * to Wi-Fi alone.
     */
    private fun getActiveNetworkServices(): List<String> {
        return try {
            val proc = ProcessBuilder("networksetup", "-listallnetworkservices").start()
            val lines = proc.inputStream.bufferedReader().readLines()
            proc.waitFor()
            lines.filter { !it.startsWith("*") && !it.startsWith("An asterisk") && it.isNotBlank() }
        } catch (e: Exception) {
            listOf("Wi-Fi")
        }
    }

    /**
     * The exit code is not checked. Only an exception from starting or waiting is logged.
     */
    private fun exec(vararg cmd: String) {
        try {
            val proc = ProcessBuilder(*cmd).start()
            proc.waitFor()
        } catch (e: Exception) {
            println("SynoRo: exec failed: ${cmd.joinToString(" ")}: ${e.message}")
        }
    }

    // -------------------------------------------------------------------------
    // CleanupCapable interface
    // -------------------------------------------------------------------------

    override fun cleanup() {
        // Cleanup does the same teardown as stopVpn, but synchronously and only while a session is
        // marked running or its Xray is still starting.
        if (running || xrayProcess != null) {
            // This runs on the caller's thread without withContext, so plain shutdown code can
            // call it outside a coroutine.
            disableSystemProxy()
            xrayProcess?.destroyForcibly()
            xrayProcess = null
            val pidFile = File(appDir, "xray.pid")
            if (pidFile.exists()) {
                try {
                    val pid = pidFile.readText().trim()
                    ProcessBuilder("kill", pid).start().waitFor()
                } catch (_: Exception) {}
                pidFile.delete()
            }
            running = false
            println("SynoRo: Cleanup complete - VPN stopped, proxy disabled")
        }
    }

    // -------------------------------------------------------------------------
    // Status
    // -------------------------------------------------------------------------

    fun isVpnRunning(): Boolean = running

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private fun extractBundledBinaries() {
        val binaries = listOf("xray", "hev-socks5-tunnel", "geoip.dat", "geosite.dat")
        for (name in binaries) {
            val target = File(appDir, name)
            // A file that already exists is never overwritten, so a newer bundled copy only
            // reaches a fresh directory.
            if (!target.exists()) {
                val resource = javaClass.getResourceAsStream("/bin/$name")
                if (resource != null) {
                    resource.use { input ->
                        target.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                    // Only the two programs are made executable. The .dat files are data that Xray
                    // reads.
                    if (name == "xray" || name == "hev-socks5-tunnel") {
                        target.setExecutable(true)
                    }
                    println("SynoRo: Extracted $name to ${target.absolutePath}")
                } else {
                    println("SynoRo: WARNING - bundled binary '$name' not found in resources")
                }
            }
        }
    }

    // VlessConfig persistence using a minimal JSON writer
    fun saveActiveConfig(config: VlessConfig) {
        val file = File(appDir, "active_config.json")
        file.writeJson(
            mapOf(
                "address" to config.address,
                "port" to config.port,
                "uuid" to config.uuid,
                "publicKey" to config.publicKey,
                "shortId" to config.shortId,
                "sni" to config.sni,
                "flow" to config.flow,
                "security" to config.security,
                "allowInsecure" to config.allowInsecure,
                "name" to config.name,
            )
        )
    }

    fun getActiveConfig(): VlessConfig? {
        val file = File(appDir, "active_config.json")
        // A key that is missing or has the wrong type falls back to a default. For example, a port
        // stored as text, or absent, becomes 443, and security becomes "reality".
        val map = file.readJson() ?: return null
        return VlessConfig(
            address = map["address"] as? String ?: "",
            port = (map["port"] as? Number)?.toInt() ?: 443,
            uuid = map["uuid"] as? String ?: "",
            publicKey = map["publicKey"] as? String ?: "",
            shortId = map["shortId"] as? String ?: "",
            sni = map["sni"] as? String ?: "",
            flow = map["flow"] as? String ?: "",
            security = map["security"] as? String ?: "reality",
            allowInsecure = map["allowInsecure"] as? Boolean ?: false,
            name = map["name"] as? String ?: "VPN",
        )
    }

    fun clearActiveConfig() {
        File(appDir, "active_config.json").delete()
    }

    fun saveActiveRegion(region: Region) {
        // The snake_case keys here must match the keys that getActiveRegion reads back.
        File(appDir, "active_region.json").writeJson(
            mapOf("id" to region.id, "name" to region.name, "flag" to region.flag, "server_count" to region.serverCount)
        )
    }

    fun getActiveRegion(): Region? {
        val map = File(appDir, "active_region.json").readJson() ?: return null
        return Region(
            id = map["id"] as? String ?: "",
            name = map["name"] as? String ?: "",
            flag = map["flag"] as? String ?: "",
            serverCount = (map["server_count"] as? Number)?.toInt() ?: 0,
        )
    }

    fun clearActiveRegion() {
        File(appDir, "active_region.json").delete()
    }

    fun saveActiveCustomServer(server: CustomServer) {
        File(appDir, "active_custom_server.json").writeJson(
            mapOf("id" to server.id, "name" to server.name, "ip_address" to server.ipAddress, "is_active" to server.isActive)
        )
    }

    fun getActiveCustomServer(): CustomServer? {
        val map = File(appDir, "active_custom_server.json").readJson() ?: return null
        // readJson returns whole numbers as Int or Long, so id and is_active are read through
        // Number. is_active defaults to 1 when it is absent or not numeric.
        return CustomServer(
            id = (map["id"] as? Number)?.toInt() ?: 0,
            name = map["name"] as? String ?: "",
            ipAddress = map["ip_address"] as? String ?: "",
            isActive = (map["is_active"] as? Number)?.toInt() ?: 1,
        )
    }

    fun clearActiveCustomServer() {
        File(appDir, "active_custom_server.json").delete()
    }

    // --- Minimal JSON read/write helpers ---

    private fun File.readJson(): Map<String, Any?>? {
        // A missing file gives null, which each getter passes on as "nothing saved". Any exception
        // during parsing also gives null.
        if (!exists()) return null
        return try {
            // Naive parse: strip braces and split entries at the commas that end lines
            val text = readText().trim()
            val result = mutableMapOf<String, Any?>()
            val inner = text.removePrefix("{").removeSuffix("}").trim()
            // Entries are split on a comma that ends a line, so a comma inside a value stays, with
            // each key taken up to its first colon. Values written by writeJson are flat, with no
            // nested objects or arrays.
            inner.split(",\n").forEach { entry ->
                val trimmed = entry.trim()
                if (trimmed.isNotEmpty()) {
                    // Only the first colon separates the key from the value, so a value such as
                    // "a:b" keeps its colon.
                    val colonIdx = trimmed.indexOf(':')
                    if (colonIdx >= 0) {
                        val key = trimmed.substring(0, colonIdx).trim().removeSurrounding("\"")
                        val rawValue = trimmed.substring(colonIdx + 1).trim()
                        // Each value is typed from its text. For example, true gives a Boolean,
                        // "eu" gives the string eu, 1.5 gives a Double, 443 gives an Int, and
                        // 3000000000, too big for an Int, gives a Long. Text that fails to parse
                        // stays a raw string.
                        val value: Any? = when {
                            rawValue == "true" -> true
                            rawValue == "false" -> false
                            rawValue == "null" -> null
                            rawValue.startsWith("\"") -> rawValue.removeSurrounding("\"")
                            rawValue.contains('.') -> rawValue.toDoubleOrNull() ?: rawValue
                            else -> rawValue.toIntOrNull() ?: rawValue.toLongOrNull() ?: rawValue
                        }
                        result[key] = value
                    }
                }
            }
            result
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Entries are joined with a comma, a newline and two spaces. This matches the ",\n" split in
     * readJson, whose trim then drops the indent. For example, a region map becomes {, then "id":
     * "eu", and "server_count": 3, each on its own line, then }. Write errors are swallowed.
     */
    private fun File.writeJson(map: Map<String, Any?>) {
        try {
            val entries = map.entries.joinToString(",\n  ") { (k, v) ->
                val jsonVal = when (v) {
                    is String -> "\"$v\""
                    is Boolean -> v.toString()
                    is Number -> v.toString()
                    else -> "\"$v\""
                }
                "\"$k\": $jsonVal"
            }
            writeText("{\n  $entries\n}")
        } catch (_: Exception) {}
    }
}
