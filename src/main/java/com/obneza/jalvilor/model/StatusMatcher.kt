package com.obneza.jalvilor.model

import kotlinx.serialization.Serializable

/** Matches an HTTP status code against an exact value, a set of values, or an inclusive range. */
@Serializable
sealed class StatusMatcher {

    @Serializable
    data class Exact(val status: Int) : StatusMatcher()

    /**
     * An empty values list matches no status.
     */
    @Serializable
    data class OneOf(val values: List<Int>) : StatusMatcher()

    @Serializable
    data class Range(val from: Int, val to: Int) : StatusMatcher()

    /**
     * Range includes both ends, so Range(200, 299) matches 200 and 299; if from exceeds to, the
     * range is empty and nothing matches.
     */
    fun matches(status: Int): Boolean = when (this) {
        is Exact -> status == this.status
        is OneOf -> status in values
        is Range -> status in from..to
    }
}
