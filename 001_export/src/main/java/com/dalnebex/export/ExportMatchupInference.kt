/*
 * Immutable bundle of item, ability, spread and move knowledge, tagged with a source string.
 */
package com.dalnebex.export

data class ExportMatchupInference(
    val source: String,
    val itemName: String?,
    val itemState: String,
    val itemConfidence: String?,
    val abilityName: String?,
    val abilityState: String,
    val abilityConfidence: String?,
    val spread: ExportSpreadKnowledge?,
    val moves: List<ExportMoveKnowledge>
)
