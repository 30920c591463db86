package com.dalnebex.tracking

import com.dalnebex.calc.CalcStats
import java.util.UUID

/** The battle as the client shows it, read from the host by a platform adapter. */
data class BattleTruth(
    val battleId: UUID,
    val turn: Int,
    val weather: String?,
    val terrain: String?,
    val fieldConditions: List<String>,
    val player: SideTruth,
    val opponent: SideTruth,
)

/**
 * sideConditions maps a condition name to its layer count.
 */
data class SideTruth(
    val sideConditions: Map<String, Int>,
    val activeUuid: UUID?,
    val team: List<PokemonTruth>,
)

/** For the opponent's Pokémon, currentHp and maxHp are a percentage and hpExact is false. */
data class PokemonTruth(
    val uuid: UUID,
    val name: String,
    val species: String,
    val form: String?,
    val level: Int,
    val currentHp: Int,
    val maxHp: Int,
    val hpExact: Boolean,
    val status: String?,
    val statStages: Map<String, Int>,
    val item: String?,
    val ability: String?,
    val moves: List<String>,
    val teraType: String?,
    val stats: CalcStats?,
)
