/*
 * Runs SQL against the TargetEntity table through a SqlDriver. Reads return Query objects that map
 * each cursor row by column position, either into a caller-supplied mapper or into a TargetEntity.
 * Writes execute at once and then notify listeners registered under the TargetEntity key, which is
 * the key all three queries listen on, so any upsert or delete prompts their listeners to re-run.
 * The column order in each SELECT must match the cursor indexes 0 to 8 used by the mappers.
 */
package com.obneza.jalvilor.persistence

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class TargetQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * In SQLite, NULL names sort before any text. The non-null assertions mean a NULL in any column
   * other than name or bodyMustContain throws while the row is mapped.
   */
  public fun <T : Any> selectAll(mapper: (
    id: String,
    url: String,
    name: String?,
    method: String,
    expectedStatusJson: String,
    bodyMustContain: String?,
    intervalSeconds: Long,
    timeoutMs: Long,
    enabled: Long,
  ) -> T): Query<T> = Query(-574023049, arrayOf("TargetEntity"), driver, "Target.sq", "selectAll",
      "SELECT TargetEntity.id, TargetEntity.url, TargetEntity.name, TargetEntity.method, TargetEntity.expectedStatusJson, TargetEntity.bodyMustContain, TargetEntity.intervalSeconds, TargetEntity.timeoutMs, TargetEntity.enabled FROM TargetEntity ORDER BY name, url")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  public fun selectAll(): Query<TargetEntity> = selectAll { id, url, name, method, expectedStatusJson, bodyMustContain, intervalSeconds, timeoutMs, enabled ->
    TargetEntity(
      id,
      url,
      name,
      method,
      expectedStatusJson,
      bodyMustContain,
      intervalSeconds,
      timeoutMs,
      enabled
    )
  }

  /**
   * Maps rows the same way as selectAll and follows the same null rules, but is backed by
   * SelectByIdQuery, which binds id on every execution.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    id: String,
    url: String,
    name: String?,
    method: String,
    expectedStatusJson: String,
    bodyMustContain: String?,
    intervalSeconds: Long,
    timeoutMs: Long,
    enabled: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * The lambda names its first column id_ so that it does not shadow this function's id parameter.
   */
  public fun selectById(id: String): Query<TargetEntity> = selectById(id) { id_, url, name, method, expectedStatusJson, bodyMustContain, intervalSeconds, timeoutMs, enabled ->
    TargetEntity(
      id_,
      url,
      name,
      method,
      expectedStatusJson,
      bodyMustContain,
      intervalSeconds,
      timeoutMs,
      enabled
    )
  }

  /**
   * COUNT(*) always returns exactly one row, so the assertion holds, and an empty table gives 0.
   */
  public fun countAll(): Query<Long> = Query(-473764768, arrayOf("TargetEntity"), driver, "Target.sq",
      "countAll", "SELECT COUNT(*) FROM TargetEntity") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * With INSERT OR REPLACE, a row that conflicts on a unique or primary key constraint is deleted
   * and the new one inserted. Every column is overwritten that way, and a null name or
   * bodyMustContain is stored as NULL.
   */
  public fun upsert(
    id: String,
    url: String,
    name: String?,
    method: String,
    expectedStatusJson: String,
    bodyMustContain: String?,
    intervalSeconds: Long,
    timeoutMs: Long,
    enabled: Long,
  ) {
    driver.execute(-110010627, """
        |INSERT OR REPLACE INTO TargetEntity(
        |    id, url, name, method, expectedStatusJson, bodyMustContain,
        |    intervalSeconds, timeoutMs, enabled
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          // Bind indexes are zero-based, follow the column list order, and must stay below the
          // parameter count of 9 passed above.
          bindString(0, id)
          bindString(1, url)
          bindString(2, name)
          bindString(3, method)
          bindString(4, expectedStatusJson)
          bindString(5, bodyMustContain)
          bindLong(6, intervalSeconds)
          bindLong(7, timeoutMs)
          bindLong(8, enabled)
        }
    // Runs after the statement, so listening queries re-run and see the change. It uses the same
    // identifier as the statement.
    notifyQueries(-110010627) { emit ->
      emit("TargetEntity")
    }
  }

  /**
   * An id with no matching row deletes nothing but still notifies listeners.
   */
  public fun deleteById(id: String) {
    driver.execute(-1489226005, """DELETE FROM TargetEntity WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-1489226005) { emit ->
      emit("TargetEntity")
    }
  }

  /**
   * Keeps the id so that every execution, including re-runs after a notification, binds the same
   * value. Listeners are added and removed on the driver under the TargetEntity key, which matches
   * the key that upsert and deleteById emit.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TargetEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TargetEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-614804036, """SELECT TargetEntity.id, TargetEntity.url, TargetEntity.name, TargetEntity.method, TargetEntity.expectedStatusJson, TargetEntity.bodyMustContain, TargetEntity.intervalSeconds, TargetEntity.timeoutMs, TargetEntity.enabled FROM TargetEntity WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Target.sq:selectById"
  }
}
