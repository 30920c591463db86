/*
 * Immutable snapshot of one player-opponent pairing: labels, switch-in HP, optional notes, each
 * side's move rows, inference and warnings.
 */
package com.dalnebex.export

/**
 * Equality and copy cover all thirteen constructor properties.
 */
data class ExportMatchup(
    val playerUuid: String,
    val playerLabel: String,
    val opponentUuid: String,
    val opponentLabel: String,
    val matchupLabel: String,
    val hazardAdjustedSwitchInHp: ExportHpState,
    val switchSummaryText: String?,
    val hazardNoteText: String?,
    val speedCall: String?,
    val playerMoves: List<ExportCalcRow>,
    val opponentMoves: List<ExportCalcRow>,
    val inference: ExportMatchupInference,
    val warnings: List<String>
)
