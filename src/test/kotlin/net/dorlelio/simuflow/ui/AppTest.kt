/*
 * Drives App from an empty list through creating the flow "Smoke" with tasks Ping and Pong, saving
 * it, running it, opening a result card, re-running it and deleting it. The loopback server counts
 * every request in one counter across both runs and answers 500 only to the second request. Two
 * latches hold the second and fifth requests, so the test can check the screen mid-run before
 * releasing them. Ping sends 3 requests and Pong sends 1, so each run makes four requests.
 */
package net.dorlelio.simuflow.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.window.WindowState
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

/** The screens' jobs from the first window: make a flow with two tasks, save it, run it, see the counts and runs, run it again. */
class AppTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Requests 1 to 4 belong to the first run and 5 to 8 to the re-run.
     */
    private val hits = AtomicInteger()
    private val second = CountDownLatch(1)
    private val rerun = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val n = hits.incrementAndGet()
            // The second request waits until the screen has shown the first one's count.
            if (n == 2) second.await(5, TimeUnit.SECONDS)
            // The re-run's first request waits until the screen has shown the second task waiting.
            if (n == 5) rerun.await(5, TimeUnit.SECONDS)
            val code = if (n == 2) 500 else 200
            // A length of -1 sends the status with no body.
            ex.sendResponseHeaders(code, -1)
            ex.close()
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * The index counts the editable fields shown at that moment, so it depends on the screen's
     * layout; on the task form, 0 is the name and 2 is the URL.
     */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    @Test
    fun makeSaveAndRunAFlow() {
        rule.setContent { App(WindowState(), onMinimize = {}, onCloseRequest = {}) }
        rule.onNodeWithText("+ New Flow").performClick()
        field(0).performTextInput("Smoke")
        rule.onNodeWithText("+ Add Task").performClick()
        field(0).performTextInput("Ping")
        field(2).performTextInput("http://127.0.0.1:${server.address.port}/ping")
        rule.onNodeWithText("Settings").performClick()
        // After Settings opens, the fourth field sets Ping's request count to 3, as the card title
        // "3 requests" later shows.
        field(3).performTextReplacement("3")
        rule.onNodeWithText("Save Task").performClick()
        rule.onNodeWithText("+ Add Task").performClick()
        field(0).performTextInput("Pong")
        field(2).performTextInput("http://127.0.0.1:${server.address.port}/pong")
        rule.onNodeWithText("Save Task").performClick()
        rule.onNodeWithText("Ping").assertExists()
        // Pong runs after Ping's failure.
        rule.onNodeWithText("Stop the flow when a task fails (sequential only)").performClick()
        rule.onNodeWithText("Save Flow").performClick()

        rule.onNodeWithText("Smoke").assertExists()
        rule.onNodeWithText("▶  Run").performClick()
        // Request 2 is held, so the card shows one request done; releasing the latch lets the run
        // finish.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Ping — 1 request [GET]").fetchSemanticsNodes().isNotEmpty() }
        second.countDown()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Completed with errors").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("⚠ Partial").assertExists()
        rule.onNodeWithText("2 / 2").assertExists()
        // Ping made 3 requests and Pong made 1.
        assertEquals(4, hits.get())
        // Opening the card shows each run.
        rule.onNodeWithText("Ping — 3 requests [GET]").performClick()
        // In Ping's runs, requests 1 and 3 succeeded and request 2 failed with a 500.
        assertEquals(2, rule.onAllNodesWithText("✓ ok").fetchSemanticsNodes().size)
        rule.onNodeWithText("✗ fail").assertExists()
        rule.onNodeWithText("500").assertExists()

        // A re-run shows none of the last run's results: Pong waits while Ping runs.
        rule.onNodeWithText("▶  Re-run").performClick()
        // Request 5, Ping's first in the re-run, is held, so Ping shows as running while Pong
        // waits.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("▶ Running").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Pong").assertExists()
        rule.onNodeWithText("⏳ Waiting").assertExists()
        rerun.countDown()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Completed").fetchSemanticsNodes().isNotEmpty() }
        // The re-run adds four more requests.
        assertEquals(8, hits.get())

        rule.onNodeWithText("← Back").performClick()
        rule.onNodeWithText("Delete").performClick()
        // Deleting the only flow brings back the empty-list message.
        rule.onNodeWithText("No flows yet. Create one with + New Flow.").assertExists()
    }
}
