/*
 * Supplies wall-clock epoch milliseconds as the clock for checker and scheduler.
 */
package com.obneza.jalvilor

fun nowEpochMillis(): Long = System.currentTimeMillis()
