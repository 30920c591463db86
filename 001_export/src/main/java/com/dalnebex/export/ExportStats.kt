/*
 * The six stats as plain integers for the export.
 */
package com.dalnebex.export

data class ExportStats(
    val hp: Int,
    val atk: Int,
    val def: Int,
    val spa: Int,
    val spd: Int,
    val spe: Int
)
