/*
 * Runs the VPN on Windows by turning a VlessConfig into a sing-box configuration file in a
 * per-user app directory, launching the bundled sing-box executable on it and tracking the child
 * process so stopVpn or cleanup can kill it. Constructing the controller first copies sing-box.exe
 * out of the classpath resources into that directory when it is absent, which startVpn relies on.
 * The process handle, a running flag and a pid file beside the config are the shared state that
 * start, stop and cleanup read and clear. The same directory holds small flat JSON files for the
 * active config, region and custom server, read and written through the private readJson and
 * writeJson pair.
 */
package net.synoro.desktop

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.synoro.shared.data.model.CustomServer
import net.synoro.shared.data.model.Region
import net.synoro.shared.data.model.VlessConfig
import net.synoro.shared.util.SingBoxConfigGenerator
import net.synoro.shared.viewmodel.VpnController

/**
 * Windows VPN controller.
 *
 *   stored VlessConfig -> generate sing-box JSON -> spawn sing-box.exe, which
 *   brings up the TUN interface and routes traffic through the VLESS outbound.
 *
 * Calling startVpn while a connection is running stops the old sing-box
 * process before starting a new one.
 */
class WindowsVpnController : VpnController, CleanupCapable {

    /**
     * Resolved once on first use; without APPDATA it falls back to user.home plus AppData/Roaming,
     * and mkdirs creates the SynoRo folder so every later file write in it has a parent.
     */
    private val appDir: File by lazy {
        val appData = System.getenv("APPDATA")
            ?: File(System.getProperty("user.home"), "AppData/Roaming").absolutePath
        File(appData, "SynoRo").also { it.mkdirs() }
    }

    /**
     * Volatile so a write made by startVpn on the IO dispatcher is seen by cleanup or isVpnRunning
     * called from another thread.
     */
    @Volatile private var singBoxProcess: Process? = null
    @Volatile private var running = false

    init {
        // Runs during construction so the binary is in place before any startVpn call checks for
        // it.
        extractBundledBinaries()
    }

    override suspend fun startVpn(config: VlessConfig) = withContext(Dispatchers.IO) {
        if (running) stopVpn()

        val configFile = File(appDir, "sing-box-config.json")
        // The same file is overwritten on each start, so only the latest generated config is on
        // disk.
        configFile.writeText(SingBoxConfigGenerator.generate(config))
        println("SynoRo: sing-box config written to ${configFile.absolutePath}")

        val singBoxBinary = File(appDir, "sing-box.exe")
        if (!singBoxBinary.exists()) {
            throw IllegalStateException("sing-box.exe not found at ${singBoxBinary.absolutePath}")
        }

        // Output and errors share one stream, and the working directory is appDir, so any relative
        // path the process uses resolves there.
        val pb = ProcessBuilder(singBoxBinary.absolutePath, "run", "-c", configFile.absolutePath)
            .redirectErrorStream(true)
            .directory(appDir)

        singBoxProcess = pb.start()
        val pid = singBoxProcess?.pid() ?: -1L
        // The pid file lets killSingBox reach the process through taskkill even without the
        // Process handle; a null handle writes -1.
        File(appDir, "sing-box.pid").writeText(pid.toString())
        println("SynoRo: sing-box started (pid=$pid)")

        // Background thread that drains sing-box output so the child process
        // doesn't block on a full output pipe.
        val outputLines = mutableListOf<String>()
        singBoxProcess?.inputStream?.let { stream ->
            Thread({
                // forEachLine returns once the stream closes when sing-box exits, and the thread
                // is a daemon, so it never keeps the JVM alive.
                stream.bufferedReader().forEachLine { line ->
                    println("sing-box: $line")
                    synchronized(outputLines) {
                        // Only the first 50 lines are kept, so the tail reported on failure comes
                        // from start-up output rather than later logs.
                        if (outputLines.size < 50) outputLines.add(line)
                    }
                }
            }, "sing-box-log").apply { isDaemon = true }.start()
        }

        // Give sing-box time to bring up TUN before checking that it is still alive.
        Thread.sleep(3000)
        // Comparing with true treats a null handle, such as one cleared by cleanup during the
        // sleep, as a dead process too.
        if (singBoxProcess?.isAlive != true) {
            // exitValue throws while a process is still running or the handle is null; either case
            // yields null.
            val exitCode = try { singBoxProcess?.exitValue() } catch (_: Exception) { null }
            val logTail = synchronized(outputLines) { outputLines.takeLast(10).joinToString("\n") }
            println("SynoRo: ERROR - sing-box died (exit=$exitCode)")
            println("SynoRo: sing-box output:\n$logTail")
            singBoxProcess = null
            // When sing-box printed nothing, the message falls back to the code, e.g. "sing-box
            // failed: exit code 1".
            val detail = logTail.ifBlank { "exit code $exitCode" }
            throw IllegalStateException("sing-box failed: $detail")
        }

        // This is set only after the liveness check passes; cleanup during the wait still finds the
        // process through singBoxProcess.
        running = true
        println("SynoRo: VPN connected via TUN for ${config.address}:${config.port}")
    }

    override suspend fun stopVpn() = withContext(Dispatchers.IO) {
        println("SynoRo: Stopping VPN...")
        killSingBox()
        running = false
        println("SynoRo: VPN stopped")
    }

    private fun killSingBox() {
        // Ends the process this instance started; the pid-file branch below then also covers a
        // sing-box left by an earlier run.
        singBoxProcess?.destroyForcibly()
        singBoxProcess = null
        // Also kill the sing-box recorded in the pid file, e.g. one left over from a previous run.
        val pidFile = File(appDir, "sing-box.pid")
        if (pidFile.exists()) {
            try {
                val pid = pidFile.readText().trim()
                // waitFor blocks until taskkill exits so the pid file is deleted only afterwards;
                // its exit code is not checked, so an already gone pid is no error.
                ProcessBuilder("taskkill", "/F", "/PID", pid).start().waitFor()
            } catch (_: Exception) {}
            // Deleted whether or not the kill worked, so the same pid is not targeted again.
            pidFile.delete()
        }
    }

    /**
     * Not suspending, unlike stopVpn, so it can be called from plain code and runs the kill on the
     * calling thread.
     */
    override fun cleanup() {
        // A sing-box still starting has no running flag yet but is killed as well; with neither,
        // cleanup leaves the pid file alone.
        if (running || singBoxProcess != null) {
            killSingBox()
            running = false
            println("SynoRo: Cleanup complete - VPN stopped")
        }
    }

    /**
     * Reports only the flag, so it is false during the three-second start-up wait although a
     * process exists.
     */
    fun isVpnRunning(): Boolean = running

    // ── Bundled binary extraction ───────────────────────────────────

    private fun extractBundledBinaries() {
        val target = File(appDir, "sing-box.exe")
        // An existing exe is kept as is and is not replaced by the bundled copy.
        if (target.exists()) return
        val resource = javaClass.getResourceAsStream("/bin-win/sing-box.exe")
        if (resource != null) {
            resource.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            println("SynoRo: Extracted sing-box.exe to ${target.absolutePath}")
        } else {
            // Only a warning here; startVpn later throws IllegalStateException when the binary is
            // missing.
            println("SynoRo: WARNING - bundled binary 'sing-box.exe' not found in resources")
        }
    }

    // ── Active VLESS config persistence ──────

    fun saveActiveConfig(config: VlessConfig) {
        val file = File(appDir, "active_config.json")
        writeJson(file, mapOf(
            "address" to config.address, "port" to config.port,
            "uuid" to config.uuid, "publicKey" to config.publicKey,
            "shortId" to config.shortId, "sni" to config.sni,
            "flow" to config.flow, "security" to config.security,
            "allowInsecure" to config.allowInsecure, "name" to config.name,
        ))
    }

    fun getActiveConfig(): VlessConfig? {
        val json = readJson(File(appDir, "active_config.json")) ?: return null
        // Missing or mistyped keys fall back to defaults: port 443, security "reality", name
        // "VPN", allowInsecure false and empty strings elsewhere. Port is read as Number because
        // readJson may return Int, Long or Double.
        return VlessConfig(
            address = json["address"] as? String ?: "",
            port = (json["port"] as? Number)?.toInt() ?: 443,
            uuid = json["uuid"] as? String ?: "",
            publicKey = json["publicKey"] as? String ?: "",
            shortId = json["shortId"] as? String ?: "",
            sni = json["sni"] as? String ?: "",
            flow = json["flow"] as? String ?: "",
            security = json["security"] as? String ?: "reality",
            allowInsecure = json["allowInsecure"] as? Boolean ?: false,
            name = json["name"] as? String ?: "VPN",
        )
    }

    fun clearActiveConfig() {
        File(appDir, "active_config.json").delete()
    }

    fun saveActiveRegion(region: Region) {
        val file = File(appDir, "active_region.json")
        writeJson(file, mapOf(
            "id" to region.id, "name" to region.name,
            "flag" to region.flag, "server_count" to region.serverCount,
        ))
    }

    fun getActiveRegion(): Region? {
        val json = readJson(File(appDir, "active_region.json")) ?: return null
        return Region(
            id = json["id"] as? String ?: "",
            name = json["name"] as? String ?: "",
            flag = json["flag"] as? String ?: "",
            serverCount = (json["server_count"] as? Number)?.toInt() ?: 0,
        )
    }

    fun clearActiveRegion() {
        File(appDir, "active_region.json").delete()
    }

    fun saveActiveCustomServer(server: CustomServer) {
        val file = File(appDir, "active_custom_server.json")
        writeJson(file, mapOf(
            "id" to server.id, "name" to server.name,
            "ip_address" to server.ipAddress, "is_active" to server.isActive,
        ))
    }

    fun getActiveCustomServer(): CustomServer? {
        val json = readJson(File(appDir, "active_custom_server.json")) ?: return null
        // id goes through Number like port above; an absent is_active becomes 1.
        return CustomServer(
            id = (json["id"] as? Number)?.toInt() ?: 0,
            name = json["name"] as? String ?: "",
            ipAddress = json["ip_address"] as? String ?: "",
            isActive = (json["is_active"] as? Number)?.toInt() ?: 1,
        )
    }

    fun clearActiveCustomServer() {
        File(appDir, "active_custom_server.json").delete()
    }

    // Minimal helpers for the small flat JSON state files.
    private fun readJson(file: File): Map<String, Any?>? {
        // Returns null both for a missing file and for any read or parse exception.
        if (!file.exists()) return null
        return try {
            val raw = file.readText().trim()
            val map = mutableMapOf<String, Any?>()
            // The parser expects one flat object. Entries are split on a comma that ends a line, as
            // writeJson puts them, so a comma inside a value stays; each key ends at the first colon.
            raw.removePrefix("{").removeSuffix("}").trim().split(",\n").forEach { entry ->
                val pair = entry.trim()
                if (pair.isEmpty()) return@forEach
                val colonIdx = pair.indexOf(':')
                if (colonIdx < 0) return@forEach
                val key = pair.substring(0, colonIdx).trim().removeSurrounding("\"")
                val rawValue = pair.substring(colonIdx + 1).trim()
                // Literals are tested before quotes, so a quoted "true" stays a String while bare
                // true becomes a Boolean.
                val value: Any? = when {
                    rawValue == "true" -> true
                    rawValue == "false" -> false
                    rawValue == "null" -> null
                    rawValue.startsWith("\"") -> rawValue.removeSurrounding("\"")
                    rawValue.contains('.') -> rawValue.toDoubleOrNull() ?: rawValue
                    else -> rawValue.toIntOrNull() ?: rawValue.toLongOrNull() ?: rawValue
                }
                map[key] = value
            }
            map
        } catch (_: Exception) { null }
    }

    private fun writeJson(file: File, map: Map<String, Any?>) {
        // Any write failure is swallowed, so the save methods never throw and callers get no
        // signal.
        try {
            // Each entry ends its line with a comma, which is the separator readJson splits on.
            val json = map.entries.joinToString(",\n  ") { (k, v) ->
                when (v) {
                    is String -> "\"$k\": \"$v\""
                    is Boolean -> "\"$k\": $v"
                    is Number -> "\"$k\": $v"
                    else -> "\"$k\": \"$v\""
                }
            }
            // For a port of 443 alone this writes "{", a line "  \"port\": 443", then "}".
            file.writeText("{\n  $json\n}")
        } catch (_: Exception) {}
    }
}
