/*
 * Estimates, for the active matchup, what share of the target's full HP each move takes, in both
 * directions. compute derives each side's stats (the opponent's from its inferred spread), wraps
 * them in Fighters and sets a confidence from how the spread is known. It then hands every move to
 * estimate, which runs the formula with integer truncation after each step and passes the
 * percentages to koLabel.
 */
package com.dalnebex.calc

import kotlin.math.ceil

/**
 * The standard damage formula: level, power, attack over defence with stat stages, same-type bonus, type
 * effectiveness, burn halving physical damage, and the 85-100 % roll. It models no abilities or items.
 */
object BestEffortDamageEngine : DamageEngine {
    override fun compute(
        snapshot: CalcBattleSnapshot,
        player: CalcPokemonSnapshot,
        opponent: CalcPokemonSnapshot,
        opponentSet: EffectiveBattleSet,
        playerHpOverride: Int,
        ignorePlayerAbility: Boolean,
    ): DamageResult {
        val database = BattleDatabase.loadDefault()
        // No spread is passed for the player, so its captured stats are used, or else a neutral
        // nature with no EVs.
        val playerStats = database.stats(player, null)
        val opponentStats = database.stats(opponent, opponentSet.spread)
        val playerFighter = Fighter(player, playerStats)
        val opponentFighter = Fighter(opponent, opponentStats)
        // No spread, or an UNKNOWN one, gives LOW. This confidence also rates the player's moves,
        // because their damage depends on the opponent's defences.
        val spreadConfidence = when (opponentSet.spread?.state) {
            InferenceValueState.REVEALED -> DamageConfidence.HIGH
            InferenceValueState.GUESSED -> DamageConfidence.MEDIUM
            else -> DamageConfidence.LOW
        }
        // A player at 91 of 183 HP gives 49.7. The opponent's HP is already on a 100 scale, so
        // 60/100 gives 60.0.
        val playerHpPercent = playerHpOverride * 100.0 / player.maxHp
        val opponentHpPercent = opponent.currentHp * 100.0 / opponent.maxHp
        val yourMoves = player.moveList.map { move ->
            estimate(database, move, playerFighter, opponentFighter, opponentHpPercent, spreadConfidence)
        }
        val opponentMoves = opponentSet.moves.map { slot ->
            val confidence = if (slot.state == InferenceValueState.GUESSED) DamageConfidence.LOW else spreadConfidence
            estimate(database, database.move(slot.moveName), opponentFighter, playerFighter, playerHpPercent, confidence)
        }
        val warnings = listOf(player to playerStats, opponent to opponentStats)
            .filter { it.second == null }
            .map { "${it.first.speciesLabel}: stats unknown, damage not computed" }
        return DamageResult(yourMoves, opponentMoves, warnings)
    }

    private class Fighter(val pokemon: CalcPokemonSnapshot, val stats: CalcStats?)

    private fun estimate(
        database: BattleDatabase,
        move: MoveData,
        attacker: Fighter,
        defender: Fighter,
        defenderHpPercent: Double,
        confidence: DamageConfidence,
    ): DamageEstimate {
        fun unsupported(why: String) = DamageEstimate(move.displayName, false, null, null, "n/a", confidence, listOf(why))
        /**
         * The checks run in this order, so a move absent from the database reports that even if it
         * is a status move.
         */
        if (move.type == null) return unsupported("Move not in the battle database")
        if (move.category == "status") return unsupported("Status move, no damage")
        val attackerStats = attacker.stats ?: return unsupported("Stats of ${attacker.pokemon.speciesLabel} unknown")
        val defenderStats = defender.stats ?: return unsupported("Stats of ${defender.pokemon.speciesLabel} unknown")
        val physical = move.category == "physical"
        val attack = attackerStats.staged(if (physical) "atk" else "spa", attacker.pokemon.statStages)
        val defence = defenderStats.staged(if (physical) "def" else "spd", defender.pokemon.statStages)
        /**
         * With level 50, power 100, Attack 182 and Defence 100: 22*100*182/100/50+2 = 82.
         */
        val base = (2 * attacker.pokemon.level / 5 + 2) * move.power * attack / defence / 50 + 2
        val effectiveness = database.effectiveness(move.type, defender.pokemon.typeNames)
        fun damage(roll: Int): Double {
            // The roll comes before the same-type bonus, and each step is truncated: 82*85/100 =
            // 69, then 69*1.5 = 103.
            var damage = base * roll / 100
            if (move.type in attacker.pokemon.typeNames) damage = (damage * 1.5).toInt()
            damage = (damage * effectiveness).toInt()
            if (physical && attacker.pokemon.status == "burn") damage /= 2
            // The damage is measured against the defender's stat HP, not its HP percentage: 103 of
            // 175 is 58.86 %.
            return damage * 100.0 / defenderStats.hp
        }
        val min = damage(85)
        val max = damage(100)
        return DamageEstimate(move.displayName, true, min, max, koLabel(min, max, defenderHpPercent), confidence, emptyList())
    }

    /** "guaranteed OHKO" when even the lowest roll takes the HP left in as many hits as the highest. */
    private fun koLabel(minPercent: Double, maxPercent: Double, hpPercent: Double): String {
        if (maxPercent <= 0.0) return "no damage"
        // For an opponent at 100 % taking 58.86-70.29 % per hit, ceil 1.42 = 2 and ceil 1.70 = 2,
        // so the label is guaranteed 2HKO. If the low roll needed 3 hits, it would be possible
        // 2HKO.
        val fewestHits = ceil(hpPercent / maxPercent).toInt()
        val mostHits = ceil(hpPercent / minPercent)
        val hits = if (fewestHits == 1) "OHKO" else "${fewestHits}HKO"
        return if (mostHits == fewestHits.toDouble()) "guaranteed $hits" else "possible $hits"
    }
}
