/*
 * Carries current and maximum HP as Ints, with the percentage supplied separately as a Double.
 */
package com.dalnebex.export

data class ExportHpState(
    val currentHp: Int,
    val maxHp: Int,
    val hpPercent: Double
)
