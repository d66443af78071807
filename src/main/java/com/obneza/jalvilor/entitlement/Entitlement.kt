package com.obneza.jalvilor.entitlement

/**
 * The result of a successful product restore/lookup, used to gate product features.
 */
data class Entitlement(
    val tier: Tier,
    /**
     * Identifies where the entitlement came from.
     */
    val source: String,
) {
    enum class Tier { FREE, PRO }

    val isPro: Boolean get() = tier == Tier.PRO

    companion object {
        /**
         * The default entitlement used when nothing better is known; isPro is false.
         */
        val Free = Entitlement(tier = Tier.FREE, source = "free")
    }
}
