package com.dalnebex.calc

import java.util.UUID

/** The opponent's currentHp and maxHp are a percentage (exactHpValues false), and its actualStats unknown. */
data class CalcPokemonSnapshot(
    val uuid: UUID,
    val displayName: String,
    val speciesId: String?,
    val speciesKey: String?,
    val speciesLabel: String,
    val formName: String?,
    val typeNames: List<String>,
    val teraType: String?,
    val level: Int,
    val currentHp: Int,
    val maxHp: Int,
    val exactHpValues: Boolean,
    val status: String?,
    val statStages: Map<String, Int>,
    val itemName: String?,
    val abilityName: String?,
    val moveList: List<MoveData>,
    val revealedMoves: List<String>,
    val baseStats: CalcStats?,
    val actualStats: CalcStats?,
)
