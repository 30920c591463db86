/*
 * An exported nature and EVs, with how they are known.
 */
package com.dalnebex.export

data class ExportSpreadKnowledge(
    val label: String?,
    val state: String,
    val confidenceLabel: String?,
    val natureName: String?,
    val evs: ExportStats
)
