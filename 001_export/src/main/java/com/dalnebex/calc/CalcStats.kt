package com.dalnebex.calc

data class CalcStats(val hp: Int, val atk: Int, val def: Int, val spa: Int, val spd: Int, val spe: Int) {
    /**
     * Any other stat name throws.
     */
    operator fun get(stat: String): Int = when (stat) {
        "hp" -> hp
        "atk" -> atk
        "def" -> def
        "spa" -> spa
        "spd" -> spd
        "spe" -> spe
        else -> throw IllegalArgumentException("unknown stat $stat")
    }

    /** The stat with its stage from [stages] applied: +1 is 3/2, -1 is 2/3, up to +6 and -6. */
    fun staged(stat: String, stages: Map<String, Int>): Int {
        val stage = stages[stat] ?: 0
        // At +1, 100 * 3 / 2 = 150. At -1, 100 * 2 / 4... no: 100 * 2 / 3 = 66. At +6, 100 * 8 / 2
        // = 400.
        return if (stage >= 0) this[stat] * (2 + stage) / 2 else this[stat] * 2 / (2 - stage)
    }
}
