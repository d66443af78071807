package com.obneza.jalvilor.persistence

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.obneza.jalvilor.model.CheckMethod
import com.obneza.jalvilor.model.StatusMatcher
import com.obneza.jalvilor.model.Target
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json

/**
 * Thin wrapper over the SQLDelight [TargetQueries]. Converts between the domain [Target] and the
 * row type, serializing [StatusMatcher] to JSON in the entity. Targets are exposed as a cold
 * [Flow] that re-emits whenever the target table changes.
 */
public class TargetStore(
    private val database: JalviLorDatabase,
    private val json: Json = Json,
) {
    /**
     * A getter rather than a stored field, so every call reads the database's current query
     * object.
     */
    private val queries get() = database.targetQueries

    /**
     * Each change to the target table re-runs selectAll and maps every row again; mapping happens
     * on Dispatchers.Default.
     */
    public fun all(): Flow<List<Target>> =
        queries.selectAll()
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map(::toDomain) }

    /**
     * Inserts or replaces by id; enabled is stored as 1 or 0 because the column is an INTEGER.
     */
    public suspend fun upsert(target: Target) {
        queries.upsert(
            id = target.id,
            url = target.url,
            name = target.name,
            method = target.method.name,
            expectedStatusJson = json.encodeToString(StatusMatcher.serializer(), target.expectedStatus),
            bodyMustContain = target.bodyMustContain,
            intervalSeconds = target.intervalSeconds.toLong(),
            timeoutMs = target.timeoutMs.toLong(),
            enabled = if (target.enabled) 1L else 0L,
        )
    }

    /**
     * Deleting an id that has no row changes nothing.
     */
    public suspend fun delete(id: String) {
        queries.deleteById(id)
    }

    /** The number of configured targets. */
    public suspend fun count(): Long = queries.countAll().executeAsOne()

    /**
     * Throws if the stored method no longer names a CheckMethod constant or the JSON no longer
     * decodes, so renaming either breaks reading existing rows.
     */
    private fun toDomain(row: TargetEntity): Target = Target(
        id = row.id,
        url = row.url,
        name = row.name,
        method = CheckMethod.valueOf(row.method),
        expectedStatus = json.decodeFromString(StatusMatcher.serializer(), row.expectedStatusJson),
        bodyMustContain = row.bodyMustContain,
        intervalSeconds = row.intervalSeconds.toInt(),
        timeoutMs = row.timeoutMs.toInt(),
        enabled = row.enabled == 1L,
    )
}
