/*
 * Builds one battle by hand and runs it through the real factory, the bundled database, the
 * inference service and the damage engine. It then checks figures traced from the formulas: damage
 * and KO label, immunity and unsupported moves, switch-in hazard loss, and a revealed item against
 * a common set. The fields are built again for each test instance.
 */
package com.dalnebex.calc

import com.dalnebex.tracking.BattleTruth
import com.dalnebex.tracking.PokemonTruth
import com.dalnebex.tracking.SideTruth
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class CalcTest {
    /**
     * Loaded once and shared with the engine and the switch preview.
     */
    private val database = BattleDatabase.loadDefault()

    // Level 50 Garchomp with its own stats against a level 50 Azumarill, which has no common set
    private val garchomp = mon("garchomp", 183, 183, true, listOf("Earthquake", "Swords Dance"), CalcStats(183, 182, 115, 90, 106, 169))
    /**
     * Benched, with their own stats, for the switch-in previews.
     */
    private val toxapex = mon("toxapex", 157, 157, true, emptyList(), CalcStats(157, 83, 222, 73, 162, 55))
    private val corviknight = mon("corviknight", 205, 205, true, emptyList(), CalcStats(205, 107, 172, 63, 106, 87))
    /**
     * An opponent on the 100 scale with no stats, so its stats come from base stats and level.
     */
    private val azumarill = mon("azumarill", 100, 100, false, listOf("Thunderbolt", "Splash"), null)
    /**
     * The player's side holds Stealth Rock and two layers of Spikes.
     */
    private val snapshot = CalcBattleSnapshotFactory.fromTruth(
        BattleTruth(
            UUID.randomUUID(), 4, null, null, emptyList(),
            SideTruth(mapOf("Stealth Rock" to 1, "Spikes" to 2), garchomp.uuid, listOf(garchomp, toxapex, corviknight)),
            SideTruth(emptyMap(), azumarill.uuid, listOf(azumarill)),
        ),
        database,
    )
    /**
     * Both active UUIDs are set and present on their teams, so neither lookup is null.
     */
    private val player = snapshot.playerActive!!
    private val opponent = snapshot.opponentActive!!
    /**
     * The player's HP override is its current 183.
     */
    private val damage = BestEffortDamageEngine.compute(
        snapshot, player, opponent, OpponentInferenceService().infer(snapshot, opponent, database), player.currentHp, false,
    )

    @Test
    fun `earthquake follows the damage formula`() {
        // Azumarill: HP (2*100+31)*50/100+60 = 175, Def (2*80+31)*50/100+5 = 100.
        // Base (22*100*182/100)/50+2 = 82; rolls 82*85/100 = 69 and 82; same type 103 and 123; neutral.
        val earthquake = damage.yourMoves.first { it.moveName == "Earthquake" }
        assertEquals(103 * 100.0 / 175, earthquake.minPercent!!, 1e-9)
        assertEquals(123 * 100.0 / 175, earthquake.maxPercent!!, 1e-9)
        // Azumarill is at 100 %, and ceil(100/70.29) and ceil(100/58.86) are both 2.
        assertEquals("guaranteed 2HKO", earthquake.koLabel)
    }

    @Test
    fun `an immune target takes no damage and moves without data are unsupported`() {
        val thunderbolt = damage.opponentMoves.first { it.moveName == "Thunderbolt" }
        // The type chart multiplies Thunderbolt to zero against Garchomp, so koLabel stops at no
        // damage.
        assertEquals(0.0, thunderbolt.maxPercent)
        assertEquals("no damage", thunderbolt.koLabel)

        val swordsDance = damage.yourMoves.first { it.moveName == "Swords Dance" }
        val splash = damage.opponentMoves.first { it.moveName == "Splash" }
        assertFalse(swordsDance.supported)
        assertEquals(listOf("Status move, no damage"), swordsDance.warnings)
        assertFalse(splash.supported)
        // Splash has no database entry, so it is unsupported before its category is checked.
        assertEquals(listOf("Move not in the battle database"), splash.warnings)
    }

    @Test
    fun `a benched pokemon switching in loses hp to its side's hazards`() {
        fun preview(mon: PokemonTruth) = CalcBattleAnalysisSupport.buildSwitchPreview(snapshot.playerTeam.first { it.uuid == mon.uuid }, snapshot)
        // Stealth Rock 157/8 = 19 and two layers of Spikes 157/6 = 26
        assertEquals(157 - 19 - 26, preview(toxapex).effectiveCurrentHp)
        // Rock is neutral on Flying/Steel, and Flying types are above Spikes
        assertEquals(205 - 25, preview(corviknight).effectiveCurrentHp)
        // The active Pokémon loses nothing.
        assertEquals(183, preview(garchomp).effectiveCurrentHp)
    }

    @Test
    fun `a revealed item is kept over the common set's guess`() {
        val gengar = mon("gengar", 100, 100, false, listOf("Hex"), null, item = "Choice Specs")
        // Gengar goes through the factory in a throwaway battle, then replaces the opponent team.
        val battle = snapshot.copy(opponentSide = snapshot.opponentSide.copy(team = listOf(
            CalcBattleSnapshotFactory.fromTruth(BattleTruth(UUID.randomUUID(), 1, null, null, emptyList(),
                SideTruth(emptyMap(), null, emptyList()), SideTruth(emptyMap(), null, listOf(gengar))), database).opponentTeam[0])))
        val set = OpponentInferenceService().infer(battle, battle.opponentTeam[0], database)
        assertEquals("Choice Specs" to InferenceValueState.REVEALED, set.item)
        // Nothing revealed the ability, so the common set's ability is GUESSED.
        assertEquals("Cursed Body" to InferenceValueState.GUESSED, set.ability)
        // The revealed Hex comes first, then the common-set moves not yet revealed, cut to four.
        assertEquals(listOf("Hex", "Shadow Ball", "Sludge Bomb", "Focus Blast"), set.moves.map { it.moveName })
    }

    private fun mon(species: String, hp: Int, maxHp: Int, exact: Boolean, moves: List<String>, stats: CalcStats?, item: String? = null) =
        PokemonTruth(UUID.randomUUID(), species, species, null, 50, hp, maxHp, exact, null, emptyMap(), item, null, moves, null, stats)
}
