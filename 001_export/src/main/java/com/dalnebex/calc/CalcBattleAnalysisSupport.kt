package com.dalnebex.calc

import java.util.Locale

/** effectiveCurrentHp: the HP left once the Pokémon is in, after its side's hazards. */
data class SwitchPreview(val effectiveCurrentHp: Int, val hazardNoteText: String?, val summaryText: String?)

object CalcBattleAnalysisSupport {
    /**
     * A benched Pokémon switching in loses HP to its side's Stealth Rock (1/8 times Rock's effectiveness)
     * and Spikes (1/8, 1/6, 1/4 by layers; not Flying types). The active one loses none.
     */
    fun buildSwitchPreview(player: CalcPokemonSnapshot, snapshot: CalcBattleSnapshot): SwitchPreview {
        val hp = "${player.currentHp}/${player.maxHp} HP"
        // The active Pokémon is already in and takes no hazard damage.
        if (player.uuid == snapshot.playerActiveUuid) return SwitchPreview(player.currentHp, null, "${player.speciesLabel} is in at $hp")
        val conditions = snapshot.playerSide.sideConditions
        val losses = buildList {
            // Any layer count above 0 deals the same Stealth Rock damage.
            if ((conditions["Stealth Rock"] ?: 0) > 0) {
                val effectiveness = BattleDatabase.loadDefault().effectiveness("Rock", player.typeNames)
                // The Double is truncated, so 157 * 1.0 / 8 = 19.6 gives 19.
                add("Stealth Rock" to (player.maxHp * effectiveness / 8).toInt())
            }
            val spikes = conditions["Spikes"] ?: 0
            if (spikes > 0 && "Flying" !in player.typeNames) {
                // Three or more layers all use 1/4. For example, 157 / 6 = 26.
                add("Spikes x$spikes" to player.maxHp / if (spikes == 1) 8 else if (spikes == 2) 6 else 4)
            }
        }.filter { it.second > 0 }
        // Losses of 0 were already dropped, and the HP left never goes below 0.
        val left = (player.currentHp - losses.sumOf { it.second }).coerceAtLeast(0)
        // The note is null when nothing is lost.
        val note = losses.joinToString(", ") { "${it.first} -${it.second} HP" }.ifEmpty { null }
        return SwitchPreview(left, note, "${player.speciesLabel} switches in from $hp to $left/${player.maxHp} HP")
    }

    fun buildMatchupLabel(player: CalcPokemonSnapshot, opponent: CalcPokemonSnapshot): String =
        "${player.speciesLabel} vs ${opponent.speciesLabel}"

    /** Who moves first, from Speed with its stages; null when either Speed is unknown. */
    fun buildSpeedText(player: CalcPokemonSnapshot, opponent: CalcPokemonSnapshot, opponentSet: EffectiveBattleSet): String? {
        val database = BattleDatabase.loadDefault()
        // The player's Speed uses no spread, just as the damage engine does.
        val mine = database.stats(player, null)?.staged("spe", player.statStages) ?: return null
        val theirs = database.stats(opponent, opponentSet.spread)?.staged("spe", opponent.statStages) ?: return null
        // Only staged Speed is compared, and equal values read as a tie.
        return when {
            mine > theirs -> "${player.speciesLabel} moves first ($mine vs $theirs Speed)"
            mine < theirs -> "${opponent.speciesLabel} moves first ($theirs vs $mine Speed)"
            else -> "Speed tie ($mine)"
        }
    }

    /**
     * Locale.ROOT always uses "." as the decimal point. For example, 58.857 becomes "58.9".
     */
    fun formatPercent(value: Double): String = String.format(Locale.ROOT, "%.1f", value)
}
