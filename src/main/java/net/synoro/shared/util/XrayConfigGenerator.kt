/*
 * Turns one VlessConfig into an Xray JSON document string. Local programs reach the proxy through
 * a SOCKS5 listener on loopback at SOCKS_PORT, and generate points that listener's traffic at a
 * VLESS outbound tagged proxy. streamSettings chooses the security block from config.security.
 * SOCKS_PORT is a public constant, so code outside can read the port the config opens.
 */
package net.synoro.shared.util

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import net.synoro.shared.data.model.VlessConfig

/** Xray config: a SOCKS5 inbound on 127.0.0.1:10808 and a VLESS outbound to the config's server. */
object XrayConfigGenerator {
    const val SOCKS_PORT = 10808

    fun generate(config: VlessConfig): String = buildJsonObject {
        putJsonObject("log") { put("loglevel", "warning") }
        putJsonArray("inbounds") {
            addJsonObject {
                put("tag", "socks-in")
                put("listen", "127.0.0.1")
                put("port", SOCKS_PORT)
                put("protocol", "socks")
                putJsonObject("settings") {
                    put("auth", "noauth")
                    put("udp", true)
                }
            }
        }
        putJsonArray("outbounds") {
            addJsonObject {
                put("tag", "proxy")
                put("protocol", "vless")
                putJsonObject("settings") {
                    putJsonArray("vnext") {
                        addJsonObject {
                            put("address", config.address)
                            put("port", config.port)
                            putJsonArray("users") {
                                addJsonObject {
                                    put("id", config.uuid)
                                    // encryption is fixed to "none" for the user and is not read
                                    // from the config.
                                    put("encryption", "none")
                                    put("flow", config.flow)
                                }
                            }
                        }
                    }
                }
                // No routing section is written, so by Xray's default the first outbound, proxy,
                // takes the traffic.
                put("streamSettings", streamSettings(config))
            }
            addJsonObject {
                put("tag", "direct")
                put("protocol", "freedom")
            }
        }
    }.toString()

    private fun streamSettings(config: VlessConfig): JsonObject = buildJsonObject {
        put("network", "tcp")
        // security is copied verbatim; only "reality" and "tls" get a settings block, and any
        // other value (for example "none") leaves just network and security.
        put("security", config.security)
        when (config.security) {
            "reality" -> putJsonObject("realitySettings") {
                put("serverName", config.sni)
                put("publicKey", config.publicKey)
                put("shortId", config.shortId)
                put("fingerprint", "chrome")
            }
            "tls" -> putJsonObject("tlsSettings") {
                put("serverName", config.sni)
                put("allowInsecure", config.allowInsecure)
                // ALPN offers h2 before http/1.1; the Reality branch sets neither ALPN nor
                // allowInsecure.
                putJsonArray("alpn") { add("h2"); add("http/1.1") }
            }
        }
    }
}
