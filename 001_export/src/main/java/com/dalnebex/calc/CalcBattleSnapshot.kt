/*
 * Holds a battle ready for the calculators. The getters read through to the two sides, and the
 * active Pokémon is found by matching activeUuid against the team.
 */
package com.dalnebex.calc

import java.util.UUID

data class CalcBattleSnapshot(
    val battleId: UUID,
    val turn: Int,
    val weather: String?,
    val terrain: String?,
    val playerSide: CalcSideSnapshot,
    val opponentSide: CalcSideSnapshot,
    val compatNotes: List<String>,
) {
    val playerTeam: List<CalcPokemonSnapshot> get() = playerSide.team
    val opponentTeam: List<CalcPokemonSnapshot> get() = opponentSide.team
    val playerActiveUuid: UUID? get() = playerSide.activeUuid
    val opponentActiveUuid: UUID? get() = opponentSide.activeUuid
    /**
     * Null when the side has no active UUID or when no team member carries it.
     */
    val playerActive: CalcPokemonSnapshot? get() = playerTeam.firstOrNull { it.uuid == playerActiveUuid }
    val opponentActive: CalcPokemonSnapshot? get() = opponentTeam.firstOrNull { it.uuid == opponentActiveUuid }
}

/** sideConditions: name, such as "Stealth Rock", to layers. */
data class CalcSideSnapshot(
    val sideConditions: Map<String, Int>,
    val activeUuid: UUID?,
    val team: List<CalcPokemonSnapshot>,
)
