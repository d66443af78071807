package net.synoro.shared.data.model

import kotlinx.serialization.Serializable

/** Connection settings of one VLESS server, as the API gives them for a region or a server. */
@Serializable
data class VlessConfig(
    val address: String,
    val port: Int,
    val uuid: String,
    val publicKey: String,
    val shortId: String,
    val sni: String,
    val flow: String,
    val security: String,
    val allowInsecure: Boolean,
    val name: String,
)
