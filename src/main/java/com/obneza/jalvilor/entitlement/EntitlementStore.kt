package com.obneza.jalvilor.entitlement

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stub [EntitlementStore] for the JVM. Defaults to FREE and stays there.
 */
class EntitlementStore {
    /**
     * Starts at FREE and nothing here ever changes it, so collectors of current() only ever see
     * this value.
     */
    private val state = MutableStateFlow(Entitlement(tier = Entitlement.Tier.FREE, source = "stub-jvm"))

    fun current(): Flow<Entitlement> = state.asStateFlow()

    /** Returns the current entitlement; the stub has nothing to restore. */
    suspend fun restore(): Entitlement = state.value
}
