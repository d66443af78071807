/*
 * Backs the database interface with a SQLDelight driver: the same driver serves the transaction
 * support and the target queries, and a nested schema at version 1 creates the one target table.
 */
package com.obneza.jalvilor.persistence.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.obneza.jalvilor.persistence.JalviLorDatabase
import com.obneza.jalvilor.persistence.TargetQueries

@Suppress("ktlint")
internal class JalviLorDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), JalviLorDatabase {
  public override val targetQueries: TargetQueries = TargetQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    public override val version: Long
      get() = 1

    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Creates the table in one statement with no bound parameters; the enabled flag is kept as
      // INTEGER 0 or 1 and the expected status as JSON text.
      driver.execute(null, """
          |CREATE TABLE TargetEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    url TEXT NOT NULL,
          |    name TEXT,
          |    method TEXT NOT NULL,
          |    expectedStatusJson TEXT NOT NULL,
          |    bodyMustContain TEXT,
          |    intervalSeconds INTEGER NOT NULL,
          |    timeoutMs INTEGER NOT NULL,
          |    enabled INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Returns without changing anything, whatever versions or callbacks are passed.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
