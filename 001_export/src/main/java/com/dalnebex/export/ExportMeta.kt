/*
 * Immutable export header: format and mod versions, write time, battle, turn and fingerprint.
 */
package com.dalnebex.export

data class ExportMeta(
    val exportVersion: Int,
    val modVersion: String,
    val writtenAt: String,
    val battleId: String,
    val turn: Int,
    val fingerprint: String
)
