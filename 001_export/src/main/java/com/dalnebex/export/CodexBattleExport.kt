/*
 * Groups the field state, both sides' states, a nullable active matchup, a matchup list and the
 * inference notes into one value.
 */
package com.dalnebex.export

data class CodexBattleExport(
    val meta: ExportMeta,
    val field: ExportFieldState,
    val player: ExportSideState,
    val opponent: ExportSideState,
    val activeMatchup: ExportMatchup?,
    val matchupMatrix: List<ExportMatchup>,
    val inferenceNotes: ExportInferenceNotes
)
