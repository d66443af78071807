/*
 * Checks that both config generators turn one REALITY VLESS config into JSON with the expected
 * local inbound and vless outbound, by parsing each generated string and walking it with small
 * lookup helpers. Each test first checks the reality case field by field, then changes security on
 * a copy and checks how the TLS part of the outbound changes.
 */
package net.synoro

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.synoro.shared.data.model.VlessConfig
import net.synoro.shared.util.SingBoxConfigGenerator
import net.synoro.shared.util.XrayConfigGenerator

class ConfigGeneratorsTest {
    private val reality = VlessConfig("127.0.0.1", 8443, "u-1", "pk", "sid", "example.test", "xtls-rprx-vision", "reality", false, "DE")
    private fun parse(s: String) = Json.parseToJsonElement(s).jsonObject
    /**
     * getValue throws NoSuchElementException naming the key when it is absent, so a missing field
     * fails the test with a clear message.
     */
    private fun JsonObject.obj(k: String) = getValue(k).jsonObject
    private fun JsonObject.arr(k: String) = getValue(k).jsonArray
    /**
     * content gives the text of any primitive, so numbers and booleans are compared as strings
     * such as "10808" and "true".
     */
    private fun JsonObject.str(k: String) = getValue(k).jsonPrimitive.content
    /**
     * Picks the first object in the array whose field k equals v; it throws when none matches, and
     * also when an earlier element lacks k.
     */
    private fun JsonArray.first(k: String, v: String) = map { it.jsonObject }.first { it.str(k) == v }

    @Test
    fun xraySocksInboundAndVlessOutbound() {
        val json = parse(XrayConfigGenerator.generate(reality))
        val inbound = json.arr("inbounds").first("protocol", "socks")
        assertEquals("127.0.0.1", inbound.str("listen"))
        assertEquals("10808", inbound.str("port"))
        val out = json.arr("outbounds").first("protocol", "vless")
        val vnext = out.obj("settings").arr("vnext")[0].jsonObject
        // Joining several fields into one string lets one assert cover them and shows every value
        // when it fails.
        assertEquals("127.0.0.1:8443", vnext.str("address") + ":" + vnext.str("port"))
        val user = vnext.arr("users")[0].jsonObject
        assertEquals("u-1 xtls-rprx-vision none", "${user.str("id")} ${user.str("flow")} ${user.str("encryption")}")
        // This local shadows the class property, which is why the copy below has to use
        // this.reality.
        val reality = out.obj("streamSettings").obj("realitySettings")
        assertEquals("example.test pk sid", "${reality.str("serverName")} ${reality.str("publicKey")} ${reality.str("shortId")}")

        // With security tls and allowInsecure true, the expected stream settings carry tlsSettings
        // and no realitySettings at all.
        val tls = parse(XrayConfigGenerator.generate(this.reality.copy(security = "tls", allowInsecure = true)))
            .arr("outbounds").first("protocol", "vless").obj("streamSettings")
        assertEquals("true", tls.obj("tlsSettings").str("allowInsecure"))
        assertFalse("realitySettings" in tls)
    }

    @Test
    fun singBoxTunInboundAndVlessOutbound() {
        val json = parse(SingBoxConfigGenerator.generate(reality))
        // first throws when no inbound has type tun, so this call alone asserts that one exists.
        json.arr("inbounds").first("type", "tun")
        val out = json.arr("outbounds").first("type", "vless")
        assertEquals("127.0.0.1 8443 u-1 xtls-rprx-vision", "${out.str("server")} ${out.str("server_port")} ${out.str("uuid")} ${out.str("flow")}")
        val tls = out.obj("tls")
        assertEquals("example.test pk sid", "${tls.str("server_name")} ${tls.obj("reality").str("public_key")} ${tls.obj("reality").str("short_id")}")
        // The route's final field is expected to be the text proxy.
        assertEquals("proxy", json.obj("route").str("final"))

        // With security none, the vless outbound must have no tls key at all.
        val plain = parse(SingBoxConfigGenerator.generate(reality.copy(security = "none")))
        assertFalse("tls" in plain.arr("outbounds").first("type", "vless"))
    }
}
