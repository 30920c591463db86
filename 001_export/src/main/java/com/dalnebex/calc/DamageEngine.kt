package com.dalnebex.calc

enum class DamageConfidence { HIGH, MEDIUM, LOW }

/** minPercent and maxPercent of the target's full HP; null when the move is not supported. */
data class DamageEstimate(
    val moveName: String,
    val supported: Boolean,
    val minPercent: Double?,
    val maxPercent: Double?,
    val koLabel: String,
    val confidence: DamageConfidence,
    val warnings: List<String>,
)

/**
 * warnings covers the whole result, and each estimate carries its own.
 */
data class DamageResult(
    val yourMoves: List<DamageEstimate>,
    val opponentMoves: List<DamageEstimate>,
    val warnings: List<String>,
)

interface DamageEngine {
    /** The player's moves against the opponent and the opponent's known and guessed moves against the player. */
    fun compute(
        snapshot: CalcBattleSnapshot,
        player: CalcPokemonSnapshot,
        opponent: CalcPokemonSnapshot,
        opponentSet: EffectiveBattleSet,
        playerHpOverride: Int,
        ignorePlayerAbility: Boolean,
    ): DamageResult
}
