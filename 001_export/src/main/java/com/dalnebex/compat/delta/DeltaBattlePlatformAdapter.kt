/*
 * Copies Cobblemon's client battle into a BattleTruth, mapping each side and each Pokémon field by
 * field and copying collections with toList and toMap. BattleStateFacade.capture calls readBattle
 * and feeds the result to the field-condition tracker.
 */
package com.dalnebex.compat.delta

import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.client.battle.ClientBattle
import com.dalnebex.calc.CalcStats
import com.dalnebex.tracking.BattleTruth
import com.dalnebex.tracking.PokemonTruth
import com.dalnebex.tracking.SideTruth

/** Reads Cobblemon's client battle. */
object DeltaBattlePlatformAdapter {
    fun readBattle(): BattleTruth? {
        // With no battle on the client there is no truth, so capture also returns null.
        val battle = CobblemonClient.battle ?: return null
        return BattleTruth(
            battleId = battle.battleId,
            turn = battle.turn,
            weather = battle.weather,
            terrain = battle.terrain,
            fieldConditions = battle.fieldConditions.toList(),
            player = side(battle.player),
            opponent = side(battle.opponent),
        )
    }

    /**
     * Both sides go through the same mapping.
     */
    private fun side(side: ClientBattle.Side) =
        SideTruth(side.sideConditions.toMap(), side.activeUuid, side.team.map(::pokemon))

    /**
     * The client's hp becomes currentHp. Stats become CalcStats only when the client has them, and
     * stay null otherwise.
     */
    private fun pokemon(pokemon: ClientBattle.Pokemon) = PokemonTruth(
        uuid = pokemon.uuid,
        name = pokemon.name,
        species = pokemon.species,
        form = pokemon.form,
        level = pokemon.level,
        currentHp = pokemon.hp,
        maxHp = pokemon.maxHp,
        hpExact = pokemon.hpExact,
        status = pokemon.status,
        statStages = pokemon.statStages.toMap(),
        item = pokemon.item,
        ability = pokemon.ability,
        moves = pokemon.moves.toList(),
        teraType = pokemon.teraType,
        stats = pokemon.stats?.let { stats ->
            CalcStats(stats.getValue("hp"), stats.getValue("atk"), stats.getValue("def"),
                stats.getValue("spa"), stats.getValue("spd"), stats.getValue("spe"))
        },
    )
}
