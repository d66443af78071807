package net.synoro.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A region of the VPN service, as the API lists it. */
@Serializable
data class Region(
    val id: String,
    val name: String,
    val flag: String,
    @SerialName("server_count") val serverCount: Int,
)
