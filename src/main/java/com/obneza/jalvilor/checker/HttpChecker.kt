/*
 * Probes a target URL with a HEAD or GET request under a time limit and reduces the reply to a
 * CheckResult. check first rejects malformed URLs, then picks the method, times the request on a
 * monotonic clock and hands the response to evaluate. evaluate tests the status code first and any
 * required body text second. The injected nowMs stamps each result and plays no part in latency
 * timing.
 */
package com.obneza.jalvilor.checker

import com.obneza.jalvilor.model.CheckMethod
import com.obneza.jalvilor.model.Target

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.head
import io.ktor.client.request.headers
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

import kotlin.time.TimeSource

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Runs one probe per call and turns every outcome, including thrown errors and timeouts, into a
 * CheckResult rather than an exception; only the caller's cancellation passes through.
 */
class HttpChecker(
    private val client: HttpClient,
    private val nowMs: () -> Long,
    private val userAgent: String = "JalviLor/0.1 (+https://status-probe.example)",
) {

    suspend fun check(target: Target): CheckResult {
        if (!isValidUrl(target.url)) {
            return CheckResult(CheckStatus.DOWN, null, null, nowMs(), "invalid url")
        }

        // A body check needs the response body, which HEAD does not return.
        val effectiveMethod = if (target.bodyMustContain != null) CheckMethod.GET else target.method
        val mark = TimeSource.Monotonic.markNow()
        return try {
            // The limit covers the request and evaluate, including the body read, and a limit of
            // zero or less times out at once.
            withTimeout(target.timeoutMs.toLong()) {
                val response: HttpResponse = when (effectiveMethod) {
                    CheckMethod.HEAD -> client.head(target.url) {
                        headers { append("User-Agent", userAgent) }
                    }
                    CheckMethod.GET -> client.get(target.url) {
                        headers { append("User-Agent", userAgent) }
                    }
                }
                // Latency is taken before evaluate runs, so the body read inside evaluate is not
                // counted.
                val elapsedMs = mark.elapsedNow().inWholeMilliseconds
                evaluate(response, target, elapsedMs)
            }
        } catch (e: TimeoutCancellationException) {
            CheckResult(CheckStatus.DOWN, null, null, nowMs(), "timeout after ${target.timeoutMs}ms")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Without a message, the exception's class name is used, then a fixed text.
            CheckResult(CheckStatus.DOWN, null, null, nowMs(), e.message ?: e::class.simpleName ?: "unknown error")
        }
    }

    private suspend fun evaluate(response: HttpResponse, target: Target, latencyMs: Long): CheckResult {
        val status = response.status
        if (!target.expectedStatus.matches(status.value)) {
            return CheckResult(
                CheckStatus.DOWN,
                status.value,
                null,
                nowMs(),
                "unexpected status ${status.value}",
            )
        }
        val needle = target.bodyMustContain
        if (needle != null) {
            // The whole body is read as text, and the match is a case-sensitive substring test.
            val body = response.bodyAsText()
            if (!body.contains(needle)) {
                return CheckResult(
                    CheckStatus.DOWN,
                    status.value,
                    null,
                    nowMs(),
                    "body does not contain \"$needle\"",
                )
            }
        }
        // Only OK results carry a latency, and every DOWN result reports null.
        return CheckResult(CheckStatus.OK, status.value, latencyMs, nowMs())
    }

    private fun isValidUrl(url: String): Boolean {
        if (url.isBlank()) return false
        val lower = url.lowercase()
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false
        val rest = url.substringAfter("://")
        val host = rest.substringBefore("/").substringBefore("?")
        return host.isNotBlank()
    }
}
