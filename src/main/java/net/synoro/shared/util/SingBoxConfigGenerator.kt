/*
 * Turns one VlessConfig into a sing-box JSON document string. generate lays out a TUN inbound, a
 * VLESS outbound tagged proxy plus a direct outbound, and a route whose final outbound is proxy.
 * tls adds the TLS block only for the two security modes it knows.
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

/** sing-box config: a TUN inbound that takes the system's traffic and a VLESS outbound to the config's server. */
object SingBoxConfigGenerator {

    fun generate(config: VlessConfig): String = buildJsonObject {
        putJsonObject("log") { put("level", "warn") }
        putJsonArray("inbounds") {
            addJsonObject {
                put("type", "tun")
                put("tag", "tun-in")
                put("interface_name", "SynoRo")
                putJsonArray("address") { add("172.19.0.1/30") }
                put("auto_route", true)
                put("strict_route", true)
                put("stack", "system")
            }
        }
        putJsonArray("outbounds") {
            addJsonObject {
                put("type", "vless")
                put("tag", "proxy")
                put("server", config.address)
                put("server_port", config.port)
                put("uuid", config.uuid)
                put("flow", config.flow)
                // The tls key is left out entirely when security is neither "reality" nor "tls";
                // for example, security="none" gives an outbound with no tls object.
                tls(config)?.let { put("tls", it) }
            }
            addJsonObject {
                put("type", "direct")
                put("tag", "direct")
            }
        }
        putJsonObject("route") {
            put("auto_detect_interface", true)
            // No route rules are listed, so final decides the outbound of every connection the
            // router sees.
            put("final", "proxy")
        }
    }.toString()

    private fun tls(config: VlessConfig): JsonObject? {
        if (config.security != "reality" && config.security != "tls") return null
        return buildJsonObject {
            put("enabled", true)
            put("server_name", config.sni)
            put("insecure", config.allowInsecure)
            // Reality adds the utls and reality blocks on top of the shared TLS fields; plain
            // "tls" stops after insecure.
            if (config.security == "reality") {
                putJsonObject("utls") {
                    put("enabled", true)
                    put("fingerprint", "chrome")
                }
                putJsonObject("reality") {
                    put("enabled", true)
                    put("public_key", config.publicKey)
                    put("short_id", config.shortId)
                }
            }
        }
    }
}
