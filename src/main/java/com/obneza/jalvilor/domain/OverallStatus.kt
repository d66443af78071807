/*
 * Reduces the targets and their latest results to one status: any DOWN outranks any WARN, and
 * targets that all lack a result or are UNKNOWN read as OFFLINE.
 */
package com.obneza.jalvilor.domain

import com.obneza.jalvilor.checker.CheckResult
import com.obneza.jalvilor.checker.CheckStatus
import com.obneza.jalvilor.model.Target

enum class OverallStatus {
    NO_TARGETS, ALL_OK, ANY_WARN, ANY_DOWN, OFFLINE;
    companion object {
        fun from(targets: List<Target>, results: Map<String, CheckResult>): OverallStatus {
            if (targets.isEmpty()) return NO_TARGETS
            val statuses = targets.map { results[it.id]?.status ?: CheckStatus.UNKNOWN }
            return when {
                statuses.any { it == CheckStatus.DOWN } -> ANY_DOWN
                statuses.any { it == CheckStatus.WARN } -> ANY_WARN
                // A mix of UNKNOWN and other statuses, none DOWN or WARN, falls through to ALL_OK.
                statuses.all { it == CheckStatus.UNKNOWN } -> OFFLINE
                else -> ALL_OK
            }
        }
    }
}
