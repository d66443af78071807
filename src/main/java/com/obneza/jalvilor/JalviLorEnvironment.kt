/*
 * Builds the service graph in one call: create opens the database through the driver factory,
 * wraps it in a target store, and shares the checker, reachability gate and clock with the
 * scheduler.
 */
package com.obneza.jalvilor

import com.obneza.jalvilor.checker.HttpChecker
import com.obneza.jalvilor.checker.createHttpClient
import com.obneza.jalvilor.domain.CheckScheduler
import com.obneza.jalvilor.entitlement.EntitlementStore
import com.obneza.jalvilor.persistence.JalviLorDatabase
import com.obneza.jalvilor.persistence.SqlDriverFactory
import com.obneza.jalvilor.persistence.TargetStore
import com.obneza.jalvilor.reachability.ReachabilityGate

/**
 * Composition root. Takes a `driverFactory` and an [entitlement] store, then
 * builds the target store, checker, reachability gate and scheduler.
 */
class JalviLorEnvironment(
    val targetStore: TargetStore,
    val checker: HttpChecker,
    val reachability: ReachabilityGate,
    val scheduler: CheckScheduler,
    val entitlement: EntitlementStore,
) {
    companion object {
        fun create(
            driverFactory: SqlDriverFactory,
            entitlement: EntitlementStore,
        ): JalviLorEnvironment {
            val driver = driverFactory.create()
            val database = JalviLorDatabase(driver)
            val store = TargetStore(database)
            val client = createHttpClient()
            val reachability = ReachabilityGate()
            // A function reference, not a timestamp, so each check reads the time when it runs.
            val checker = HttpChecker(client, ::nowEpochMillis)
            // Callers using this environment's properties reach the same checker and gate
            // instances the scheduler holds.
            val scheduler = CheckScheduler(checker, reachability, ::nowEpochMillis)
            // The entitlement store is passed through unchanged; create builds nothing for it.
            return JalviLorEnvironment(store, checker, reachability, scheduler, entitlement)
        }
    }
}
