/*
 * Keeps compatNotes, warnings and missingData as three separate string lists.
 */
package com.dalnebex.export

data class ExportInferenceNotes(
    val compatNotes: List<String>,
    val warnings: List<String>,
    val missingData: List<String>
)
