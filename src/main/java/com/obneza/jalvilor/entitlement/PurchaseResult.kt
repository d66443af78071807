package com.obneza.jalvilor.entitlement

/**
 * The outcome of a purchase attempt.
 */
sealed class PurchaseResult {
    /** The purchase completed and a [Entitlement] was granted. */
    data class Success(val entitlement: Entitlement) : PurchaseResult()

    /** The user cancelled the purchase. */
    data object Cancelled : PurchaseResult()

    /**
     * Purchases are unavailable on this build, so the upgrade cannot be
     * purchased here. For callers that must distinguish "can't buy" from a
     * real failure.
     */
    data class Unavailable(val message: String) : PurchaseResult()

    /** A non-recoverable failure. Not for the absent-billing case, which is
     * [Unavailable]. */
    data class Error(val message: String) : PurchaseResult()
}
