/*
 * Turns a captured battle into a calculation snapshot, looking up each Pokémon's species and moves
 * in the database. The player's team is converted before the opponent's, and a note is added for
 * each species the database lacks, so compatNotes follow that order.
 */
package com.dalnebex.calc

import com.dalnebex.tracking.BattleTruth
import com.dalnebex.tracking.PokemonTruth
import com.dalnebex.tracking.SideTruth

object CalcBattleSnapshotFactory {
    /** The captured battle with each Pokémon's species and moves looked up in the database. */
    fun fromTruth(truth: BattleTruth, database: BattleDatabase): CalcBattleSnapshot {
        // The snapshot keeps this same list, and every pokemon call appends to it.
        val notes = mutableListOf<String>()
        fun side(side: SideTruth) =
            CalcSideSnapshot(side.sideConditions, side.activeUuid, side.team.map { pokemon(it, database, notes) })
        return CalcBattleSnapshot(
            battleId = truth.battleId,
            turn = truth.turn,
            weather = truth.weather,
            terrain = truth.terrain,
            playerSide = side(truth.player),
            opponentSide = side(truth.opponent),
            compatNotes = notes,
        )
    }

    private fun pokemon(pokemon: PokemonTruth, database: BattleDatabase, notes: MutableList<String>): CalcPokemonSnapshot {
        val species = database.species(pokemon.species)
        // Without a species entry the types are empty and the base stats null, so stats can come
        // only from captured values.
        if (species == null) notes += "${pokemon.species}: not in the battle database, base stats unknown"
        // Unknown move names still yield a MoveData with no type, which is reported as unsupported
        // later. revealedMoves keeps the raw names for inference.
        return CalcPokemonSnapshot(
            uuid = pokemon.uuid,
            displayName = pokemon.name,
            speciesId = pokemon.species,
            speciesKey = BattleDatabase.key(pokemon.species),
            speciesLabel = species?.name ?: pokemon.species,
            formName = pokemon.form,
            typeNames = species?.types.orEmpty(),
            teraType = pokemon.teraType,
            level = pokemon.level,
            currentHp = pokemon.currentHp,
            maxHp = pokemon.maxHp,
            exactHpValues = pokemon.hpExact,
            status = pokemon.status,
            statStages = pokemon.statStages,
            itemName = pokemon.item,
            abilityName = pokemon.ability,
            moveList = pokemon.moves.map(database::move),
            revealedMoves = pokemon.moves,
            baseStats = species?.baseStats,
            actualStats = pokemon.stats,
        )
    }
}
