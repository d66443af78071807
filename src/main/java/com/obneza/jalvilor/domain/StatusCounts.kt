/*
 * Counts the targets in each check status by looking up each target's id in the results map,
 * counting a target with no entry as unknown.
 */
package com.obneza.jalvilor.domain

import com.obneza.jalvilor.checker.CheckResult
import com.obneza.jalvilor.checker.CheckStatus
import com.obneza.jalvilor.model.Target

/**
 * Aggregate OK/WARN/DOWN/UNKNOWN counts over a set of checked targets. A target
 * with no result yet counts as [unknown].
 */
data class StatusCounts(
    val ok: Int,
    val warn: Int,
    val down: Int,
    val unknown: Int,
) {
    /**
     * For counts built by from, this equals targets.size, because each target adds to exactly one
     * bucket.
     */
    val total: Int get() = ok + warn + down + unknown

    companion object {
        fun from(targets: List<Target>, results: Map<String, CheckResult>): StatusCounts {
            var ok = 0
            var warn = 0
            var down = 0
            var unknown = 0
            for (target in targets) {
                // A target listed twice in targets is counted twice, and results whose ids match
                // no target are ignored.
                when (results[target.id]?.status ?: CheckStatus.UNKNOWN) {
                    CheckStatus.OK -> ok++
                    CheckStatus.WARN -> warn++
                    CheckStatus.DOWN -> down++
                    CheckStatus.UNKNOWN -> unknown++
                }
            }
            return StatusCounts(ok, warn, down, unknown)
        }
    }
}
