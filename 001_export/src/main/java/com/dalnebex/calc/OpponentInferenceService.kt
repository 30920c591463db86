package com.dalnebex.calc

enum class InferenceValueState { REVEALED, GUESSED, UNKNOWN }

/** nature and evs of a set: revealed by the battle or guessed from a common set. */
data class InferenceSpread(
    val state: InferenceValueState,
    val confidenceLabel: String?,
    val nature: String?,
    val evs: CalcStats,
)

data class InferenceMoveSlot(val moveName: String, val state: InferenceValueState, val confidenceLabel: String?)

/** The opponent's set as far as it can be told: item and ability with how each is known. */
data class EffectiveBattleSet(
    val item: Pair<String?, InferenceValueState>,
    val ability: Pair<String?, InferenceValueState>,
    val spread: InferenceSpread?,
    val spreadLabel: String?,
    val moves: List<InferenceMoveSlot>,
    val sourceLabel: String,
)

class OpponentInferenceService {
    /** What the battle revealed stays REVEALED; the species' common set fills the rest as GUESSED. */
    fun infer(snapshot: CalcBattleSnapshot, opponent: CalcPokemonSnapshot, database: BattleDatabase): EffectiveBattleSet {
        // Without a speciesKey or a common set, only revealed information is used.
        val set = opponent.speciesKey?.let(database::set)
        // Revealed moves come first, so the four-slot cut drops guesses before them.
        val revealedMoves = opponent.revealedMoves.map { InferenceMoveSlot(it, InferenceValueState.REVEALED, "High") }
        // Guesses skip moves already revealed, ignoring case.
        val guessedMoves = set?.moves.orEmpty()
            .filter { move -> opponent.revealedMoves.none { it.equals(move, ignoreCase = true) } }
            .map { InferenceMoveSlot(it, InferenceValueState.GUESSED, "Medium") }
        // A spread from a common set is always GUESSED. Nothing here marks one REVEALED.
        val spread = set?.let { InferenceSpread(InferenceValueState.GUESSED, "Medium", it.nature, it.evs) }
        // Only four move slots are kept. With four revealed moves, no guess appears.
        return EffectiveBattleSet(
            item = known(opponent.itemName, set?.item),
            ability = known(opponent.abilityName, set?.ability),
            spread = spread,
            spreadLabel = spread?.let(::spreadLabel),
            moves = (revealedMoves + guessedMoves).take(4),
            sourceLabel = if (set != null) "Common set for ${opponent.speciesLabel}" else "Revealed information only",
        )
    }

    /**
     * A revealed value always wins over the common set's guess.
     */
    private fun known(revealed: String?, guessed: String?): Pair<String?, InferenceValueState> = when {
        revealed != null -> revealed to InferenceValueState.REVEALED
        guessed != null -> guessed to InferenceValueState.GUESSED
        else -> null to InferenceValueState.UNKNOWN
    }

    /** Such as "Jolly 252 Atk / 4 SpD / 252 Spe". */
    private fun spreadLabel(spread: InferenceSpread): String {
        // EVs of 0 are left out of the label.
        val evs = listOf("HP" to spread.evs.hp, "Atk" to spread.evs.atk, "Def" to spread.evs.def,
            "SpA" to spread.evs.spa, "SpD" to spread.evs.spd, "Spe" to spread.evs.spe)
            .filter { it.second > 0 }
            .joinToString(" / ") { "${it.second} ${it.first}" }
        // With no nature and no EVs, the label is an empty string.
        return listOfNotNull(spread.nature, evs.ifEmpty { null }).joinToString(" ")
    }
}
