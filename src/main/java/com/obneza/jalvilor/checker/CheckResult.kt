package com.obneza.jalvilor.checker

import kotlinx.serialization.Serializable

/** The outcome of one check run on a target. */
@Serializable
data class CheckResult(
    val status: CheckStatus,
    val httpStatus: Int? = null,
    val latencyMs: Long? = null,
    val checkedAtEpochMs: Long,
    val message: String? = null,
)
