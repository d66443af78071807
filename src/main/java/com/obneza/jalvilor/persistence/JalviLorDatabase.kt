/*
 * Declares the database entry point, a Transacter that exposes the target queries. Its companion
 * returns the schema and builds instances from a SqlDriver through the shared schema and
 * newInstance extensions on this class.
 */
package com.obneza.jalvilor.persistence

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.obneza.jalvilor.persistence.shared.newInstance
import com.obneza.jalvilor.persistence.shared.schema

@Suppress("unused")
public interface JalviLorDatabase : Transacter {
    public val targetQueries: TargetQueries

    public companion object {
        public val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = JalviLorDatabase::class.schema

        /**
         * Lets callers build the database as JalviLorDatabase(driver).
         */
        public operator fun invoke(driver: SqlDriver): JalviLorDatabase =
            JalviLorDatabase::class.newInstance(driver)
    }
}
