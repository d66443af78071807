package net.synoro

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import net.synoro.shared.data.model.VlessConfig
import net.synoro.shared.viewmodel.VpnController

/** An API server on 127.0.0.1 whose answers the test sets: path to (status, body). */
class TestApi(routes: Map<String, Pair<Int, String>>) : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, which url reads back; a backlog of 0 uses the
     * system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val (code, body) = routes[ex.requestURI.path] ?: (404 to "{}")
            // The length header is taken from the byte count, not the string length, so it matches
            // what is written.
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // Started in the initializer, so the server answers as soon as the constructor returns.
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    /**
     * stop(0) closes at once without waiting for open exchanges.
     */
    override fun close() = server.stop(0)

    companion object {
        // Every config is the same except uuid, which the tests use to tell which config reached
        // the VPN.
        fun config(uuid: String) =
            """{"address":"127.0.0.1","port":8443,"uuid":"$uuid","publicKey":"pk","shortId":"ab","sni":"localhost","flow":"xtls-rprx-vision","security":"reality","allowInsecure":false,"name":"n"}"""

        // The nl config answering 500 drives the error paths, and de's server_count of 2 is
        // checked by the view model test.
        val ROUTES = mapOf(
            "/regions" to (200 to """[{"id":"de","name":"Germany","flag":"DE","server_count":2},{"id":"nl","name":"Netherlands","flag":"NL","server_count":1}]"""),
            "/custom-servers" to (200 to """[{"id":7,"name":"Home","ip_address":"127.0.0.1","is_active":1}]"""),
            "/regions/de/config" to (200 to config("uuid-de")),
            "/regions/nl/config" to (500 to "{}"),
            "/custom-servers/7/config" to (200 to config("uuid-home")),
        )
    }
}

/** Records what the view model hands to the VPN; fails startVpn when [failWith] is set. */
class RecordingVpn : VpnController {
    val started = mutableListOf<VlessConfig>()
    var stops = 0
    var failWith: Exception? = null
    override suspend fun startVpn(config: VlessConfig) {
        // Checked before recording, so a failed start never appears in started.
        failWith?.let { throw it }
        started += config
    }
    override suspend fun stopVpn() { stops++ }
}
