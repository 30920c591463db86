package com.dalnebex.calc

import com.google.gson.Gson
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

/**
 * Species, moves, the type chart, natures and common sets, from the mod's battle_database.json.
 * Species, moves and sets are keyed by [key] of their name; types by their name.
 */
class BattleDatabase(
    private val typeChart: Map<String, Map<String, Double>> = emptyMap(),
    private val natures: Map<String, List<String>> = emptyMap(),
    private val species: Map<String, SpeciesData> = emptyMap(),
    private val moves: Map<String, MoveData> = emptyMap(),
    private val sets: Map<String, SetData> = emptyMap(),
) {
    /**
     * The name is passed through key first, so any case or punctuation matches.
     */
    fun species(name: String): SpeciesData? = species[key(name)]

    /** A move the database lacks has no type and no category. */
    fun move(name: String): MoveData = moves[key(name)] ?: MoveData(name, null, null, 0)

    /**
     * The argument must already be a key (as in CalcPokemonSnapshot.speciesKey), because unlike
     * species it is not normalised here.
     */
    fun set(speciesKey: String): SetData? = sets[speciesKey]

    /** Attacking type against the defender's types, from the type chart. */
    fun effectiveness(moveType: String, defenderTypes: List<String>): Double =
        defenderTypes.fold(1.0) { multiplier, type -> multiplier * (typeChart[moveType]?.get(type) ?: 1.0) }

    /**
     * The Pokémon's own stats where known; otherwise worked out from base stats and level, with 31 IVs and the
     * spread's nature and EVs (no spread: a neutral nature and no EVs). Null without base stats.
     */
    fun stats(pokemon: CalcPokemonSnapshot, spread: InferenceSpread?): CalcStats? {
        // A Pokémon's own stats win, and the spread is then ignored.
        pokemon.actualStats?.let { return it }
        val base = pokemon.baseStats ?: return null
        val evs = spread?.evs
        // A null or unknown nature gives an empty list, so no stat is raised or lowered. Entry 0
        // is the raised stat and entry 1 the lowered one.
        val nature = natures[spread?.nature].orEmpty()
        fun stat(name: String): Int {
            // Integer division truncates. For base 100 Atk with 252 EVs at level 50: (200 + 31 +
            // 63) * 50 / 100 = 147.
            val core = (2 * base[name] + 31 + (evs?.get(name) ?: 0) / 4) * pokemon.level / 100
            // HP adds level + 10 and takes no nature. For base 100 at level 50: 231 * 50 / 100 +
            // 60 = 175.
            if (name == "hp") return core + pokemon.level + 10
            val multiplier = when (name) {
                nature.getOrNull(0) -> 1.1
                nature.getOrNull(1) -> 0.9
                else -> 1.0
            }
            // The result is truncated after the nature, so 152 * 1.1 = 167.2 gives 167.
            return ((core + 5) * multiplier).toInt()
        }
        return CalcStats(stat("hp"), stat("atk"), stat("def"), stat("spa"), stat("spd"), stat("spe"))
    }

    companion object {
        /**
         * The resource is loaded on first access and shared by every caller.
         */
        private val default: BattleDatabase by lazy {
            val stream = BattleDatabase::class.java.getResourceAsStream("/dalnebex/battle_database.json")
                ?: error("battle_database.json is missing from the mod")
            // Gson fills the fields from JSON, and a key the file leaves out keeps its empty
            // default.
            InputStreamReader(stream, StandardCharsets.UTF_8).use { Gson().fromJson(it, BattleDatabase::class.java) }
        }

        /** Loaded once, on first use. */
        fun loadDefault(): BattleDatabase = default

        /** "Rotom-Wash" and "rotom wash" both give "rotomwash". */
        fun key(name: String): String = name.lowercase().filter { it.isLetterOrDigit() }
    }
}

/**
 * baseStats holds base stats, and stats derives the final numbers from them.
 */
data class SpeciesData(val name: String, val types: List<String>, val baseStats: CalcStats)

/** category is "physical", "special" or "status". */
data class MoveData(val displayName: String, val type: String?, val category: String?, val power: Int)

/**
 * evs and nature become a guessed spread, and moves fill the guessed move slots.
 */
data class SetData(
    val item: String?,
    val ability: String?,
    val nature: String?,
    val evs: CalcStats,
    val moves: List<String>,
)
