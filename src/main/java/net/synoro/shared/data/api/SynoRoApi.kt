/*
 * Reads the service's region and custom-server lists, and the VLESS settings of one region or
 * server, by HTTP GET. It decodes each JSON body into the model classes and ignores unknown keys.
 * Every getter goes through fetch, so a non-2xx status surfaces as an IllegalStateException rather
 * than as a decode error.
 */
package net.synoro.shared.data.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import net.synoro.shared.data.model.CustomServer
import net.synoro.shared.data.model.Region
import net.synoro.shared.data.model.VlessConfig

/** Client of the SynoRo API at [baseUrl]. */
class SynoRoApi(private val baseUrl: String) {

    private val client = HttpClient(CIO)
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun getRegions(): List<Region> = json.decodeFromString(fetch("regions"))

    suspend fun getCustomServers(): List<CustomServer> = json.decodeFromString(fetch("custom-servers"))

    suspend fun getRegionConfig(regionId: String): VlessConfig =
        json.decodeFromString(fetch("regions/$regionId/config"))

    suspend fun getCustomServerConfig(serverId: Int): VlessConfig =
        json.decodeFromString(fetch("custom-servers/$serverId/config"))

    fun close() = client.close()

    private suspend fun fetch(path: String): String {
        // trimEnd lets baseUrl end with or without a slash: both "h/api/" and "h/api" give
        // "h/api/regions".
        val response = client.get("${baseUrl.trimEnd('/')}/$path")
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) throw IllegalStateException("API error ${response.status.value} on /$path")
        return body
    }
}
