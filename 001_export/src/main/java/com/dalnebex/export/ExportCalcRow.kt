/*
 * Holds one move's damage and KO text, confidence, warnings and a supported flag.
 */
package com.dalnebex.export

data class ExportCalcRow(
    val moveName: String,
    val damageText: String,
    val koText: String,
    val confidence: String,
    val warnings: List<String>,
    val supported: Boolean
)
