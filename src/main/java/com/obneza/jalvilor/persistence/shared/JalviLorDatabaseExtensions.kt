package com.obneza.jalvilor.persistence.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.obneza.jalvilor.persistence.JalviLorDatabase
import kotlin.reflect.KClass

/**
 * Lets callers reach the schema and construct a database through the JalviLorDatabase class without
 * naming the internal implementation.
 */
public val KClass<JalviLorDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = JalviLorDatabaseImpl.Schema

public fun KClass<JalviLorDatabase>.newInstance(driver: SqlDriver): JalviLorDatabase =
    JalviLorDatabaseImpl(driver)
