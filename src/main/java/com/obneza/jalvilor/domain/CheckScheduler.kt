package com.obneza.jalvilor.domain

import com.obneza.jalvilor.checker.CheckResult
import com.obneza.jalvilor.checker.CheckStatus
import com.obneza.jalvilor.checker.HttpChecker
import com.obneza.jalvilor.model.Target
import com.obneza.jalvilor.reachability.ReachabilityGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CheckScheduler(
    private val checker: HttpChecker,
    private val reachability: ReachabilityGate,
    private val nowMs: () -> Long,
    private val tickMs: Long = 15_000L,
) {
    private val _results = MutableStateFlow<Map<String, CheckResult>>(emptyMap())
    val results: Flow<Map<String, CheckResult>> = _results.asStateFlow()
    private val _paused = MutableStateFlow(false)
    val paused: StateFlow<Boolean> = _paused.asStateFlow()
    private val lastCheckedMs = mutableMapOf<String, Long>()

    fun pause() { _paused.value = true }
    fun resume() { _paused.value = false }

    suspend fun runOnce(
        targets: List<Target>,
        onDown: (Target, CheckResult) -> Unit = { _, _ -> },
    ) {
        val now = nowMs()
        // Without connectivity every target is marked unknown instead of being checked.
        if (!reachability.hasInternet()) {
            // lastCheckedMs is left untouched here, so targets that are due get checked on the
            // first run after connectivity returns.
            _results.value = _results.value + targets.associate {
                it.id to CheckResult(CheckStatus.UNKNOWN, null, null, now, "host offline")
            }
            return
        }
        // Snapshot taken before checking so that `before` holds the previous run's status;
        // disabled or not-yet-due targets keep their old result.
        val prior = _results.value
        val updated = prior.toMutableMap()
        for (t in targets) {
            if (!t.enabled) continue
            // A target never checked defaults to 0, so it is due on its first run; intervalSeconds
            // 60 means it is due once 60,000 ms have passed.
            val last = lastCheckedMs[t.id] ?: 0L
            if (now - last >= t.intervalSeconds * 1000L) {
                val result = checker.check(t)
                // Marked only once checked, so a check cancelled by a target change or a pause is
                // made again on the next run instead of an interval later.
                lastCheckedMs[t.id] = now
                val before = prior[t.id]?.status
                updated[t.id] = result
                // Notify only on a transition into DOWN.
                if (result.status == CheckStatus.DOWN && before != CheckStatus.DOWN) {
                    onDown(t, result)
                }
            }
        }
        _results.value = updated
    }

    fun startTicking(
        scope: CoroutineScope,
        targets: Flow<List<Target>>,
        onDown: (Target, CheckResult) -> Unit = { _, _ -> },
    ): Job = scope.launch {
        // Restarts the tick loop whenever the targets or the paused state change.
        combine(targets, _paused) { t, p -> t to p }.collectLatest { (ts, isPaused) ->
            if (isPaused) return@collectLatest
            // Each target is checked at most once per tick, so a 20 s interval with a 15 s tick
            // fires every 30 s.
            while (isActive) { runOnce(ts, onDown); delay(tickMs) }
        }
    }
}
