/*
 * Holds a move's name, its state and a nullable confidence, all as strings.
 */
package com.dalnebex.export

data class ExportMoveKnowledge(
    val moveName: String,
    val state: String,
    val confidence: String?
)
