/*
 * Tests the checker, scheduler, target store and status summaries against a real HTTP server on a
 * free loopback port. The server answers with whatever status, body and delay the fields hold at
 * request time, and it records each request method, so tests set those fields and then inspect
 * methods. Time is the mutable now, read through a lambda, so tests advance it by hand instead of
 * waiting. The reachability gate is a Mockito mock fixed online or offline.
 */
package com.obneza.jalvilor.core

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.obneza.jalvilor.checker.CheckResult
import com.obneza.jalvilor.checker.CheckStatus
import com.obneza.jalvilor.checker.HttpChecker
import com.obneza.jalvilor.checker.createHttpClient
import com.obneza.jalvilor.domain.CheckScheduler
import com.obneza.jalvilor.domain.OverallStatus
import com.obneza.jalvilor.domain.StatusCounts
import com.obneza.jalvilor.model.CheckMethod
import com.obneza.jalvilor.model.StatusMatcher
import com.obneza.jalvilor.model.Target
import com.obneza.jalvilor.persistence.JalviLorDatabase
import com.obneza.jalvilor.persistence.TargetStore
import com.obneza.jalvilor.reachability.ReachabilityGate
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mockito.Mockito

class JalviLorCoreTest {
    /** A server on 127.0.0.1 that answers with [status] and [body], after [delayMs], and records each method. */
    private var status = 200
    private var body = "all good"
    private var delayMs = 0L
    /**
     * Thread-safe, since the server's handler thread appends while the test reads.
     */
    private val methods = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            methods += ex.requestMethod
            Thread.sleep(delayMs)
            val bytes = body.toByteArray()
            // For HEAD, -1 tells HttpServer that no body follows; GET sends the length and then
            // the bytes.
            if (ex.requestMethod == "HEAD") ex.sendResponseHeaders(status, -1)
            else { ex.sendResponseHeaders(status, bytes.size.toLong()); ex.responseBody.write(bytes) }
            ex.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/health"
    /**
     * Checker and schedulers read this through { now }, so each read sees the latest value the
     * test set.
     */
    private var now = 1_000_000L
    private val checker = HttpChecker(createHttpClient(), { now })

    @After fun stop() = server.stop(0)

    private fun gate(online: Boolean): ReachabilityGate =
        Mockito.mock(ReachabilityGate::class.java).also { Mockito.`when`(it.hasInternet()).thenReturn(online) }

    private fun check(target: Target) = runBlocking { checker.check(target) }

    @Test fun checkerUsesHeadAndReportsOkWithLatency() {
        val r = check(Target("a", url))
        assertEquals(listOf("HEAD"), methods)
        assertEquals(CheckStatus.OK, r.status)
        assertEquals(200, r.httpStatus)
        assertTrue(r.latencyMs!! >= 0)
    }

    @Test fun bodyCheckForcesGetAndFailsWhenTextIsMissing() {
        // A bodyMustContain forces GET even with method=HEAD; "all good" contains "good", so the
        // result is OK.
        assertEquals(CheckStatus.OK, check(Target("a", url, method = CheckMethod.HEAD, bodyMustContain = "good")).status)
        val r = check(Target("a", url, bodyMustContain = "missing"))
        // Both checks sent GET: the first in spite of asking for HEAD, the second because of its
        // body text.
        assertEquals(listOf("GET", "GET"), methods)
        assertEquals(CheckStatus.DOWN, r.status)
        assertEquals("body does not contain \"missing\"", r.message)
    }

    @Test fun statusMatcherDecides() {
        status = 404
        val down = check(Target("a", url, expectedStatus = StatusMatcher.Exact(200)))
        assertEquals(CheckStatus.DOWN, down.status)
        assertEquals(404, down.httpStatus)
        assertEquals("unexpected status 404", down.message)
        assertEquals(CheckStatus.OK, check(Target("a", url, expectedStatus = StatusMatcher.OneOf(listOf(200, 404)))).status)
        // 404 lies outside 200..399, so Range fails where OneOf(200, 404) passed.
        assertEquals(CheckStatus.DOWN, check(Target("a", url, expectedStatus = StatusMatcher.Range(200, 399))).status)
        assertTrue(StatusMatcher.Range(200, 299).matches(299))
        // An inverted range such as (300, 200) matches nothing, and an empty OneOf matches no
        // status.
        assertTrue(!StatusMatcher.Range(300, 200).matches(250))
        assertTrue(!StatusMatcher.OneOf(emptyList()).matches(200))
    }

    @Test fun timeoutAndInvalidUrlAreDown() {
        delayMs = 1500
        // The server sleeps 1500 ms against a 200 ms timeout, so the check ends DOWN with the
        // configured timeout in its message.
        val slow = check(Target("a", url, timeoutMs = 200))
        assertEquals(CheckStatus.DOWN, slow.status)
        assertEquals("timeout after 200ms", slow.message)
        // An empty URL, a non-HTTP scheme and a URL without a host all report "invalid url".
        for (bad in listOf("", "ftp://127.0.0.1/", "http:///path")) {
            assertEquals("invalid url", check(Target("a", bad)).message)
        }
    }

    @Test fun runOnceChecksDueEnabledTargetsAndNotifiesOnlyOnTransitionIntoDown() = runBlocking {
        val scheduler = CheckScheduler(checker, gate(true), { now })
        val due = Target("due", url, intervalSeconds = 60)
        val off = Target("off", url, enabled = false)
        val downs = mutableListOf<String>()
        val onDown = { t: Target, _: CheckResult -> downs += t.id }
        status = 500
        // The first pass checks due once and, with status 500, reports it down; off is disabled
        // and is never requested.
        scheduler.runOnce(listOf(due, off), onDown)
        now += 30_000
        // 30 s later is before due's 60 s interval, so no request is made and the count stays at
        // one.
        scheduler.runOnce(listOf(due, off), onDown)
        assertEquals(1, methods.size)
        now += 30_000
        // At +60 s due is checked again, still 500, but it is already DOWN, so onDown is not
        // called again.
        scheduler.runOnce(listOf(due, off), onDown)
        assertEquals(2, methods.size)
        assertEquals(listOf("due"), downs)
        status = 200
        now += 60_000
        // A 200 result takes due out of DOWN, so the next 500 at +60 s is a fresh transition and
        // notifies again.
        scheduler.runOnce(listOf(due), onDown)
        status = 500
        now += 60_000
        scheduler.runOnce(listOf(due), onDown)
        assertEquals(listOf("due", "due"), downs)
        // off never gets a result, since disabled targets are skipped while online.
        assertEquals(setOf("due"), scheduler.results.first().keys)
    }

    @Test fun checkCancelledMidRequestStoresNoResultAndIsMadeOnTheNextRun() = runBlocking {
        val scheduler = CheckScheduler(checker, gate(true), { now })
        delayMs = 1000
        val pass = launch(Dispatchers.Default) { scheduler.runOnce(listOf(Target("a", url))) }
        // Waits until the server holds the request, so the cancel below lands while the handler is
        // sleeping for one second.
        withTimeout(5000) { while (methods.isEmpty()) delay(10) }
        pass.cancelAndJoin()
        // The cancelled check left no result behind, not even a failure.
        assertEquals(emptyMap<String, CheckResult>(), scheduler.results.first())
        delayMs = 0
        scheduler.runOnce(listOf(Target("a", url)))
        assertEquals(setOf("a"), scheduler.results.first().keys)
    }

    @Test fun offlineMarksEveryTargetUnknownWithoutChecking() = runBlocking {
        val scheduler = CheckScheduler(checker, gate(false), { now })
        // Offline, nothing is requested, and both targets, including the disabled b, get UNKNOWN.
        scheduler.runOnce(listOf(Target("a", url), Target("b", url, enabled = false)))
        val results = scheduler.results.first()
        assertEquals(setOf(CheckStatus.UNKNOWN), results.values.map { it.status }.toSet())
        assertEquals(setOf("a", "b"), results.keys)
        assertTrue(methods.isEmpty())
    }

    @Test fun pauseStopsTickingAndResumeRestartsIt() = runBlocking {
        // tickMs=20 with intervalSeconds=0 makes a due on every tick, so requests arrive quickly
        // while ticking.
        val scheduler = CheckScheduler(checker, gate(true), { now }, tickMs = 20)
        val scope = CoroutineScope(Dispatchers.Default)
        scheduler.startTicking(scope, MutableStateFlow(listOf(Target("a", url, intervalSeconds = 0))))
        withTimeout(5000) { while (methods.size < 2) delay(10) }
        scheduler.pause()
        // The count is taken only after 100 ms, so a request already under way at pause does not
        // upset the comparison; the next 200 ms must add none.
        delay(100)
        val paused = methods.size
        delay(200)
        assertEquals(paused, methods.size)
        scheduler.resume()
        withTimeout(5000) { while (methods.size < paused + 2) delay(10) }
        // This scope is not tied to runBlocking, so it has to be cancelled by hand to stop the
        // ticking.
        scope.cancel()
    }

    @Test fun targetStoreRoundTripsEveryFieldAndNotifiesChanges() = runBlocking {
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
        JalviLorDatabase.Schema.create(driver)
        val store = TargetStore(JalviLorDatabase(driver))
        val seen = Channel<List<Target>>(Channel.UNLIMITED)
        // Every emission of all() goes into an unbounded channel, so the test receives them one by
        // one, in order.
        val job = launch(Dispatchers.Default) { store.all().collect { seen.send(it) } }
        assertEquals(emptyList<Target>(), withTimeout(5000) { seen.receive() })
        val target = Target("t1", url, "Health", CheckMethod.GET, StatusMatcher.OneOf(listOf(200, 204)), "ok", 30, 2500, false)
        store.upsert(target)
        assertEquals(listOf(target), withTimeout(5000) { seen.receive() })
        // Upserting the same id replaces the row rather than adding one: name becomes null, the
        // matcher becomes Range, and count stays at 1.
        store.upsert(target.copy(name = null, expectedStatus = StatusMatcher.Range(200, 299)))
        assertEquals(listOf(target.copy(name = null, expectedStatus = StatusMatcher.Range(200, 299))), withTimeout(5000) { seen.receive() })
        assertEquals(1L, store.count())
        store.delete("t1")
        assertEquals(emptyList<Target>(), withTimeout(5000) { seen.receive() })
        job.cancel()
    }

    @Test fun overallStatusAndCounts() {
        val ts = listOf(Target("a", url), Target("b", url), Target("c", url))
        fun r(s: CheckStatus) = CheckResult(s, checkedAtEpochMs = 0)
        // Results whose ids match no target leave the status OFFLINE.
        assertEquals(OverallStatus.NO_TARGETS, OverallStatus.from(emptyList(), emptyMap()))
        assertEquals(OverallStatus.OFFLINE, OverallStatus.from(ts, mapOf("x" to r(CheckStatus.DOWN))))
        // Only a has a result, and it is OK; b and c have no results and do not lower the status
        // from ALL_OK.
        assertEquals(OverallStatus.ALL_OK, OverallStatus.from(ts, mapOf("a" to r(CheckStatus.OK))))
        assertEquals(OverallStatus.ANY_WARN, OverallStatus.from(ts, mapOf("a" to r(CheckStatus.OK), "b" to r(CheckStatus.WARN))))
        val mixed = mapOf("a" to r(CheckStatus.WARN), "b" to r(CheckStatus.DOWN), "x" to r(CheckStatus.OK))
        assertEquals(OverallStatus.ANY_DOWN, OverallStatus.from(ts, mixed))
        // x matches no target and is not counted; the total of 3 covers a, b and c.
        assertEquals(StatusCounts(0, 1, 1, 1), StatusCounts.from(ts, mixed))
        assertEquals(3, StatusCounts.from(ts, mixed).total)
    }
}
