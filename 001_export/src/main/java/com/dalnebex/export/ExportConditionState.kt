/*
 * Names a condition with its stack count and a nullable turnsRemaining string.
 */
package com.dalnebex.export

data class ExportConditionState(
    val name: String,
    val stacks: Int,
    val turnsRemaining: String?
)
