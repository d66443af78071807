/*
 * Starts the desktop app by building the environment and launching the scheduler's ticker, then
 * runs a Compose application whose tray icon and optional window read the same target store and
 * scheduler flows. The target list and the result map are combined into an overall status and
 * per-state counts, which choose the tray dot's color and its tooltip text. The tray menu, a
 * left-click and the window's close button all write one shared window-open flag.
 */
package com.obneza.jalvilor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

import com.obneza.jalvilor.domain.OverallStatus
import com.obneza.jalvilor.domain.StatusCounts
import com.obneza.jalvilor.entitlement.EntitlementStore
import com.obneza.jalvilor.persistence.SqlDriverFactory
import com.obneza.jalvilor.ui.theme.JalviLorColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

fun main() {
    val entitlement = EntitlementStore()
    val env = JalviLorEnvironment.create(SqlDriverFactory(), entitlement)

    // Process-lifetime scope for the scheduler's ticker, independent of any composition.
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The ticker starts before `application` composes anything, so checks run even while no window
    // has been shown.
    env.scheduler.startTicking(scope = appScope, targets = env.targetStore.all())

    application {
        // Window visibility; starts visible.
        val windowOpen = remember { mutableStateOf(true) }
        // Until each flow emits, these initial values apply: no targets, no results, not paused.
        val targets by env.targetStore.all().collectAsState(initial = emptyList())
        val statuses by env.scheduler.results.collectAsState(initial = emptyMap())
        val paused by env.scheduler.paused.collectAsState(initial = false)
        val overall = remember(targets, statuses) { OverallStatus.from(targets, statuses) }
        val counts = remember(targets, statuses) { StatusCounts.from(targets, statuses) }

        // Keyed on overall and paused, so a new dot painter is made only when the color inputs
        // change.
        val trayPainter = remember(overall, paused) {
            StatusDotPainter(color = trayColor(overall, paused))
        }
        val trayTooltip = trayTooltip(overall, counts, paused)

        // Left-click toggles the window.
        val toggleWindow: () -> Unit = remember { { windowOpen.value = !windowOpen.value } }

        // The pause item's label and action both read `paused` from the scheduler flow, so the
        // menu follows the scheduler's own state.
        Tray(
            icon = trayPainter,
            tooltip = trayTooltip,
            onAction = toggleWindow,
            menu = {
                Item("Show window", onClick = { windowOpen.value = true })
                Item("Hide window", onClick = { windowOpen.value = false })
                Separator()
                Item(
                    text = if (paused) "Resume checks" else "Pause checks",
                    onClick = {
                        if (paused) env.scheduler.resume() else env.scheduler.pause()
                    },
                )
                Separator()
                Item("Quit JalviLor", onClick = ::exitApplication)
            },
        )

        if (windowOpen.value) {
            // Closing the window only hides it — the scheduler, tray, and every
            // running check keep going.
            Window(onCloseRequest = { windowOpen.value = false }, title = "JalviLor") {
                App(env = env)
            }
        }
    }
}

/** Tray-icon status color. */
private fun trayColor(
    status: OverallStatus,
    paused: Boolean,
): Color = when {
    // Paused is tested before any status, so a paused app shows the muted dot even when a target
    // is down. The branches below run from worst to best, so the worst state wins.
    paused -> JalviLorColors.fgMuted
    status == OverallStatus.ANY_DOWN -> JalviLorColors.statusDown
    status == OverallStatus.ANY_WARN -> JalviLorColors.statusWarn
    status == OverallStatus.OFFLINE -> JalviLorColors.statusUnknown
    status == OverallStatus.ALL_OK -> JalviLorColors.statusOk
    // NO_TARGETS: neutral until something is added.
    else -> JalviLorColors.fgMuted
}

private fun trayTooltip(
    status: OverallStatus,
    counts: StatusCounts,
    paused: Boolean,
): String {
    // Paused and empty cases return before the breakdown is built, so the joined text below never
    // follows an empty target set.
    if (paused) return "JalviLor — paused"
    if (counts.total == 0) return "JalviLor — no targets configured"
    // Per-state counts, leaving out the zeros.
    val breakdown = buildList {
        if (counts.ok > 0) add("${counts.ok} OK")
        if (counts.warn > 0) add("${counts.warn} warn")
        if (counts.down > 0) add("${counts.down} down")
        if (counts.unknown > 0) add("${counts.unknown} offline")
    }
    // The head names the worst state, and the breakdown repeats it in full. For example 3 OK and 1
    // down gives "JalviLor — 1 down · 3 OK, 1 down".
    val head = when (status) {
        OverallStatus.ALL_OK -> "All OK"
        OverallStatus.ANY_DOWN -> "${counts.down} down"
        OverallStatus.ANY_WARN -> "${counts.warn} warn"
        OverallStatus.OFFLINE -> "Host offline"
        OverallStatus.NO_TARGETS -> "No targets"
    }
    // For example 2 OK targets under ALL_OK give "JalviLor — All OK · 2 OK".
    return "JalviLor — $head · ${breakdown.joinToString(", ")}"
}
