/*
 * Holds nullable weather and terrain, a field condition list and a separate String-to-Int map for
 * each side.
 */
package com.dalnebex.export

data class ExportFieldState(
    val weather: String?,
    val terrain: String?,
    val fieldConditions: List<ExportConditionState>,
    val playerSideConditions: Map<String, Int>,
    val opponentSideConditions: Map<String, Int>
)
