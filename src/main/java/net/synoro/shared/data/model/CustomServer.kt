package net.synoro.shared.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A server of the user's own, as the API lists it; isActive is 1 or 0. */
@Serializable
data class CustomServer(
    val id: Int,
    val name: String,
    @SerialName("ip_address") val ipAddress: String,
    @SerialName("is_active") val isActive: Int,
)
