package com.obneza.jalvilor.model

import kotlinx.serialization.Serializable

/** A URL that is checked periodically. */
@Serializable
data class Target(
    /** Identifier of the target. */
    val id: String,
    val url: String,
    val name: String? = null,
    val method: CheckMethod = CheckMethod.HEAD,
    val expectedStatus: StatusMatcher = StatusMatcher.Range(200, 399),
    /** Optional required substring in the response body; null = not checked. */
    val bodyMustContain: String? = null,
    val intervalSeconds: Int = 60,
    val timeoutMs: Int = 8000,
    val enabled: Boolean = true,
)
