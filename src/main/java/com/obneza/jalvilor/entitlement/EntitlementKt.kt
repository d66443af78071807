@file:JvmName("EntitlementKt")

package com.obneza.jalvilor.entitlement

/**
 * Maximum targets permitted on the free tier.
 */
const val FREE_TARGET_LIMIT = 3
