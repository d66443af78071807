/*
 * Builds a CIO client that follows redirects and returns non-2xx responses without throwing.
 */
package com.obneza.jalvilor.checker

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO

fun createHttpClient(): HttpClient = HttpClient(CIO) {
    followRedirects = true
    expectSuccess = false
}
