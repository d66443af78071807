/*
 * Runs TaskEngineImpl, FlowEngineImpl and DefaultHttpClientService against a loopback HttpServer.
 * The server takes its status code from a numeric path, counts hits per path, and echoes the
 * Authorization header and the raw query as the body, so tests see both what the engine counted
 * and what it actually sent. Flows go through flows.execute, and their results are read back per
 * task id with tasks.getExecution. Single tasks are submitted and awaited with waitForCompletion.
 * After each test the task engine is shut down before the server stops.
 */
package net.dorlelio.simuflow.engine

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import net.dorlelio.simuflow.engine.flow.FlowEngineImpl
import net.dorlelio.simuflow.engine.task.TaskEngineImpl
import net.dorlelio.simuflow.http.DefaultHttpClientService
import net.dorlelio.simuflow.model.flow.Flow
import net.dorlelio.simuflow.model.flow.FlowExecutionMode
import net.dorlelio.simuflow.model.flow.FlowSettings
import net.dorlelio.simuflow.model.request.Request
import net.dorlelio.simuflow.model.request.RequestAuth
import net.dorlelio.simuflow.model.request.RequestAuthType
import net.dorlelio.simuflow.model.request.RequestMethod
import net.dorlelio.simuflow.model.request.RequestParam
import net.dorlelio.simuflow.model.response.ResponseStatus
import net.dorlelio.simuflow.model.task.Task
import net.dorlelio.simuflow.model.task.TaskSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The engine against a loopback HTTP server. */
class FlowEngineTest {
    private val hits = ConcurrentHashMap<String, AtomicInteger>()
    private val pair = CountDownLatch(2)
    /**
     * Port 0 lets the system pick a free port, which base then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Handlers run on a pool, so two "/pair" requests can wait at the latch together and
        // "/slow" can sleep without blocking other requests.
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val path = ex.requestURI.path
            hits.computeIfAbsent(path) { AtomicInteger() }.incrementAndGet()
            val code = when (path) {
                "/slow" -> { Thread.sleep(1000); 200 }
                // Answers 200 only once two requests wait here together.
                "/pair" -> { pair.countDown(); if (pair.await(3, TimeUnit.SECONDS)) 200 else 500 }
                else -> path.removePrefix("/").toIntOrNull() ?: 200
            }
            // A missing header or query prints as "null", so a body of "null|null" means neither
            // was sent.
            val body = "${ex.requestHeaders.getFirst("Authorization")}|${ex.requestURI.rawQuery}".toByteArray()
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val tasks = TaskEngineImpl()
    private val flows = FlowEngineImpl(tasks)

    @After
    fun stop() {
        tasks.shutdown()
        server.stop(0)
    }

    private fun request(path: String, auth: RequestAuth? = null, params: List<RequestParam>? = null) =
        Request.builder().url(base + path).method(RequestMethod.GET).auth(auth).params(params).build()

    private fun task(id: String, path: String, count: Long = 1, settings: TaskSettings.TaskSettingsBuilder.() -> Unit = {}) =
        Task.builder().id(id).name(id).request(request(path))
            .settings(TaskSettings.builder().count(count).apply(settings).build()).build()

    private fun flow(mode: FlowExecutionMode, stopOnTaskFailure: Boolean, vararg t: Task) =
        Flow.builder().id("f").name("f").tasks(t.toList())
            .settings(FlowSettings.builder().executionMode(mode).stopOnTaskFailure(stopOnTaskFailure).build()).build()

    @Test
    fun sequentialFlowStopsAfterAFailedTaskOnlyWhenAsked() {
        // With stopOnTaskFailure set, "a" fails on a 500 and "b" never starts, so "b" has no
        // execution at all.
        flows.execute(flow(FlowExecutionMode.SEQUENTIAL, true, task("a", "/500"), task("b", "/200")))
        val a = tasks.getExecution("a").result
        assertEquals(1L, a.failureCount)
        assertEquals(RequestMethod.GET, a.method)
        assertEquals("HTTP 500 SERVER_ERROR", a.errorSummary)
        assertNull(tasks.getExecution("b"))

        // The same ids run again, and this time "b" makes its two requests after "a" fails.
        flows.execute(flow(FlowExecutionMode.SEQUENTIAL, false, task("a", "/500"), task("b", "/200", 2)))
        val b = tasks.getExecution("b").result
        assertEquals(2L, b.successCount)
        assertTrue(b.lastResponseDetails.startsWith("HTTP 200 SUCCESS"))
    }

    @Test
    fun parallelFlowRunsItsTasksTogether() {
        // Each "/pair" request answers 200 only if the other one arrives within 3 seconds, so both
        // succeed only when the two tasks overlap.
        flows.execute(flow(FlowExecutionMode.PARALLEL, true, task("a", "/pair"), task("b", "/pair")))
        assertEquals(1L, tasks.getExecution("a").result.successCount)
        assertEquals(1L, tasks.getExecution("b").result.successCount)
    }

    @Test
    fun failureLimitsEndTheTask() {
        flows.execute(flow(FlowExecutionMode.PARALLEL, false,
            task("limit", "/404", 10) { maxFailureCount(3) },
            task("first", "/404", 10) { stopOnFailure(true) },
            task("rate", "/404", 6) { maxFailureRate(20) },
            task("off", "/404", 5) { enabled(false) }))
        // maxFailureCount(3) ends the ten-run task after its third failure.
        assertEquals(3L, tasks.getExecution("limit").result.totalRuns)
        // stopOnFailure ends the task at its first failure.
        assertEquals(1L, tasks.getExecution("first").result.totalRuns)
        // 20% of 6 runs is 1.2 failures, so the second failure passes it.
        assertEquals(2L, tasks.getExecution("rate").result.totalRuns)
        // A disabled task makes no runs at all, so the server sees 3 + 1 + 2 + 0 = 6 requests.
        assertEquals(0L, tasks.getExecution("off").result.totalRuns)
        assertEquals(6, hits["/404"]!!.get())
    }

    @Test
    fun urlsThatCannotBeSentAreFailedRunsWithTheirMessage() {
        // An empty URL, one with no scheme, and a space in the path.
        val requests = listOf("", "127.0.0.1/200").map { Request.builder().url(it).method(RequestMethod.GET).build() } +
            request("/a b")
        for (req in requests) {
            // Each bad request goes into a copy of the task under the same id "u".
            val execution = tasks.submit(task("u", "/").toBuilder().request(req).build())
            execution.waitForCompletion()
            val run = execution.result.runs.single()
            assertTrue(!run.isSuccess && run.errorMessage.isNotBlank())
            assertEquals(run.errorMessage, execution.result.errorSummary)
        }
        // All three requests fail before anything is sent.
        assertTrue(hits.isEmpty())
    }

    @Test
    fun stopEndsTheTaskBetweenRunsAndMarksItStopped() {
        // 1000 runs 20 ms apart take about 20 seconds, so cancelling after 300 ms lands in the
        // middle of the task.
        val execution = tasks.submit(task("s", "/200", 1000) { delayMs(20) })
        Thread.sleep(300)
        tasks.cancel("s")
        execution.waitForCompletion()
        val result = execution.result
        // The task stops between runs: at least one run happened, but not all of them.
        assertTrue(result.totalRuns in 1..999)
        assertTrue(result.wasStopped)
    }

    @Test
    fun slowReplyTimesOutAsAFailedRun() {
        // The 200 ms timeout is far below the server's 1000 ms sleep.
        val execution = tasks.submit(task("t", "/slow") { timeoutMs(200) })
        execution.waitForCompletion()
        val run = execution.result.runs.single()
        // A timeout leaves no response on the run.
        assertTrue(!run.isSuccess && run.response == null)
        assertTrue(run.errorMessage.startsWith("Timeout"))
        assertTrue(execution.result.errorSummary.startsWith("Timeout"))
    }

    @Test
    fun authHeadersParamsAndStatusClasses() {
        val http = DefaultHttpClientService()
        val bearer = RequestAuth(RequestAuthType.BEARER, mapOf("token" to "t1"))
        val basic = RequestAuth(RequestAuthType.BASIC, mapOf("username" to "a", "password" to "b"))
        val params = listOf(RequestParam("y", "2", null), RequestParam("z", "3", null))
        // Each call here passes a 2000 ms timeout.
        assertEquals("Bearer t1|null", http.execute(request("/200", bearer), 2000).body)
        // The expected value is the Basic form built from the username and password entries.
        assertEquals("Basic YTpi|null", http.execute(request("/200", basic), 2000).body)
        // Params are appended after the query already in the URL, joined by "&".
        assertEquals("null|x=1&y=2&z=3", http.execute(request("/200?x=1", params = params), 2000).body)
        // NONE auth sends no Authorization header.
        assertEquals("null|y=2&z=3", http.execute(request("/200", RequestAuth(RequestAuthType.NONE, mapOf()), params), 2000).body)
        // Keys and values are sent as typed, whatever characters they hold.
        val typed = listOf(RequestParam("q r", "a b&c=ä", null))
        // Form encoding turns a space into "+", percent-escapes "&" and "=", and writes "ä" as its
        // two UTF-8 bytes.
        assertEquals("null|q+r=a+b%26c%3D%C3%A4", http.execute(request("/200", params = typed), 2000).body)
        // Each code maps to its status class: 2xx is success, 3xx redirect, 4xx client error and
        // 5xx server error.
        val statuses = listOf(201, 302, 404, 503).map { http.execute(request("/$it"), 2000).status }
        assertEquals(listOf(ResponseStatus.SUCCESS, ResponseStatus.REDIRECT, ResponseStatus.CLIENT_ERROR, ResponseStatus.SERVER_ERROR), statuses)
    }
}
