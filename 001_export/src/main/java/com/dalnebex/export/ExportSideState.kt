/*
 * One exported side: the active Pokémon's id as text, and the team.
 */
package com.dalnebex.export

data class ExportSideState(
    val activeUuid: String?,
    val team: List<ExportPokemonState>
)
