package com.obneza.jalvilor.checker

import kotlinx.serialization.Serializable

/** Health state of a monitored target. */
@Serializable
enum class CheckStatus { OK, WARN, DOWN, UNKNOWN }
