/*
 * Holds one row of the TargetEntity table, with enabled kept as a Long and expected statuses kept
 * as a JSON string.
 */
package com.obneza.jalvilor.persistence

public data class TargetEntity(
  public val id: String,
  public val url: String,
  public val name: String?,
  public val method: String,
  public val expectedStatusJson: String,
  public val bodyMustContain: String?,
  public val intervalSeconds: Long,
  public val timeoutMs: Long,
  public val enabled: Long,
)
