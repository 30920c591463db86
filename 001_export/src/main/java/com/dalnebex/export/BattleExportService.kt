/*
 * Builds a snapshot of the current battle on each tick, turns it into a CodexBattleExport and
 * hands it to the writer whenever the coordinator releases a write. tick reads the panel config,
 * captures the battle through the facade, converts it with the snapshot factory, and then calls
 * buildExport. buildExport infers one set for each opponent and reuses it for team entries, the
 * active matchup and the matchup matrix. A fingerprint is computed over the finished draft and
 * then stamped into its meta. A failed write is logged and never thrown out of tick.
 */
package com.dalnebex.export

import com.dalnebex.BattleStateTracker
import com.dalnebex.DalneBex
import com.dalnebex.PanelConfig
import com.dalnebex.calc.BattleDatabase
import com.dalnebex.calc.BestEffortDamageEngine
import com.dalnebex.calc.CalcBattleAnalysisSupport
import com.dalnebex.calc.CalcBattleSnapshot
import com.dalnebex.calc.CalcBattleSnapshotFactory
import com.dalnebex.calc.CalcPokemonSnapshot
import com.dalnebex.calc.CalcStats
import com.dalnebex.calc.DamageConfidence
import com.dalnebex.calc.DamageEngine
import com.dalnebex.calc.DamageEstimate
import com.dalnebex.calc.EffectiveBattleSet
import com.dalnebex.calc.InferenceMoveSlot
import com.dalnebex.calc.InferenceSpread
import com.dalnebex.calc.InferenceValueState
import com.dalnebex.calc.OpponentInferenceService
import com.dalnebex.compat.delta.DeltaBattlePlatformAdapter
import com.dalnebex.tracking.BattleStateFacade

import java.time.Instant
import java.util.UUID

import net.fabricmc.loader.api.FabricLoader

object BattleExportService {
    /**
     * Stored as meta.exportVersion in every export this object builds.
     */
    private const val EXPORT_VERSION = 1

    /**
     * Loaded once when the object initializes, then shared by snapshot conversion, inference and
     * the missing-data checks.
     */
    private val battleDatabase = BattleDatabase.loadDefault()
    private val inferenceService = OpponentInferenceService()
    private val damageEngine: DamageEngine = BestEffortDamageEngine
    private val writer = BattleExportWriter()
    /**
     * Holds state across ticks and is reset whenever exporting is disabled or no battle is
     * captured, so a later battle starts from a fresh state.
     */
    private val coordinator = BattleExportCoordinator()

    /**
     * Resolved at most once per process; falls back to "dev" when no mod container with id
     * "dalnebex" is found.
     */
    private val modVersion: String by lazy {
        FabricLoader.getInstance()
            .getModContainer("dalnebex")
            .map { it.metadata.version.friendlyString }
            .orElse("dev")
    }

    fun tick() {
        // Copied before the enabled check on every tick, so a changed debounce setting takes
        // effect even while exporting is off.
        coordinator.debounceMs = PanelConfig.battleExportDebounceMs
        // When disabled, nothing is captured or built and the coordinator is reset.
        if (!PanelConfig.battleExportEnabled) {
            coordinator.reset()
            return
        }

        // A null capture means there is no battle to export, so the coordinator is reset as it is
        // when exporting is disabled.
        val truth = BattleStateFacade.capture(DeltaBattlePlatformAdapter) ?: run {
            coordinator.reset()
            return
        }

        val snapshot = CalcBattleSnapshotFactory.fromTruth(truth, battleDatabase)
        // The full export, including inference and damage calculations, is built on every tick,
        // even when the coordinator then declines to write it.
        val export = buildExport(snapshot)
        // The current time lets the coordinator apply debounceMs; a null result means nothing is
        // written on this tick.
        val ready = coordinator.nextWrite(export, System.currentTimeMillis()) ?: return

        // The directory and the txt and history flags are read from PanelConfig at write time, not
        // cached.
        try {
            writer.write(
                export = ready,
                directory = PanelConfig.resolveBattleExportDirectory(),
                writeTxt = PanelConfig.battleExportWriteTxt,
                writeHistory = PanelConfig.battleExportWriteHistory,
            )
        } catch (exception: Exception) {
            // Only the exception message is logged; tick returns normally, and the next tick
            // builds and offers a new export.
            DalneBex.LOGGER.warn("Battle export write failed: ${exception.message}")
        }
    }

    private fun buildExport(snapshot: CalcBattleSnapshot): CodexBattleExport {
        // Keys are the opponent snapshots themselves, so each getValue below throws if it is given
        // an opponent, such as opponentActive, that is not in opponentTeam.
        val inferredByOpponent = snapshot.opponentTeam.associateWith { opponent ->
            inferenceService.infer(snapshot, opponent, battleDatabase)
        }
        val playerTeam = snapshot.playerTeam.map { buildPlayerPokemonState(it, snapshot.playerActiveUuid) }
        val opponentTeam = snapshot.opponentTeam.map { opponent ->
            buildOpponentPokemonState(opponent, snapshot.opponentActiveUuid, inferredByOpponent.getValue(opponent))
        }
        // Null unless both sides have an active Pokémon.
        val activeMatchup = snapshot.playerActive?.let { player ->
            snapshot.opponentActive?.let { opponent ->
                buildMatchup(snapshot, player, opponent, inferredByOpponent.getValue(opponent))
            }
        }
        // Every living player Pokémon is paired with every living opponent, ordered by player and
        // then by opponent; with 3 and 2 alive that gives 6 matchups, and the active pair is
        // computed again here if both are alive.
        val matchupMatrix = snapshot.playerTeam
            .filter { it.currentHp > 0 }
            .flatMap { player ->
                snapshot.opponentTeam
                    .filter { it.currentHp > 0 }
                    .map { opponent -> buildMatchup(snapshot, player, opponent, inferredByOpponent.getValue(opponent)) }
            }

        // Linked sets drop duplicate text while keeping first-seen order, so warnings from the
        // active matchup come before those from the matrix.
        val warnings = linkedSetOf<String>()
        activeMatchup?.warnings?.let { warnings.addAll(it) }
        matchupMatrix.forEach { warnings.addAll(it.warnings) }
        val missingData = linkedSetOf<String>()
        snapshot.opponentTeam.forEach { opponent ->
            val inference = inferredByOpponent.getValue(opponent)
            // Item and ability count as missing only when they are neither revealed nor inferred;
            // the same opponent can add up to four entries.
            if (!opponent.exactHpValues) missingData += "${opponent.speciesLabel}: HP is approximate"
            if (opponent.itemName == null && inference.item.first == null) missingData += "${opponent.speciesLabel}: item unknown"
            if (opponent.abilityName == null && inference.ability.first == null) missingData += "${opponent.speciesLabel}: ability unknown"
            if (opponent.baseStats == null) missingData += "${opponent.speciesLabel}: missing base stats"
        }

        // The fingerprint is left empty in the draft, and every other field is already final
        // before hashing.
        val draft = CodexBattleExport(
            meta = ExportMeta(
                exportVersion = EXPORT_VERSION,
                modVersion = modVersion,
                writtenAt = Instant.now().toString(),
                battleId = snapshot.battleId.toString(),
                turn = snapshot.turn,
                fingerprint = "",
            ),
            field = ExportFieldState(
                weather = snapshot.weather,
                terrain = snapshot.terrain,
                fieldConditions = BattleStateTracker.getFieldConditions().entries
                    .sortedWith(FieldConditionNameComparator())
                    .map { (condition, _) ->
                        ExportConditionState(
                            name = condition.displayName,
                            stacks = 1,
                            turnsRemaining = BattleStateTracker.getFieldConditionTurnsRemaining(condition),
                        )
                    },
                playerSideConditions = snapshot.playerSide.sideConditions.toSortedMap(),
                opponentSideConditions = snapshot.opponentSide.sideConditions.toSortedMap(),
            ),
            player = ExportSideState(snapshot.playerActiveUuid?.toString(), playerTeam),
            opponent = ExportSideState(snapshot.opponentActiveUuid?.toString(), opponentTeam),
            activeMatchup = activeMatchup,
            matchupMatrix = matchupMatrix,
            inferenceNotes = ExportInferenceNotes(
                compatNotes = snapshot.compatNotes,
                warnings = warnings.toList(),
                missingData = missingData.toList(),
            ),
        )
        // The fingerprint is computed over the export with an empty fingerprint field
        val fingerprint = writer.computeFingerprint(draft)
        // Only the meta is replaced, so the fingerprint covers everything except itself.
        return draft.copy(meta = draft.meta.copy(fingerprint = fingerprint))
    }

    /**
     * The player's full move list fills both revealedMoves and moveList, item and ability are
     * either "revealed" or "unknown", and every inferred field stays empty.
     */
    private fun buildPlayerPokemonState(pokemon: CalcPokemonSnapshot, activeUuid: UUID?): ExportPokemonState {
        val exportMoves = pokemon.moveList.map { it.displayName }
        return ExportPokemonState(
            uuid = pokemon.uuid.toString(),
            displayName = pokemon.displayName,
            speciesId = pokemon.speciesId,
            speciesKey = pokemon.speciesKey,
            speciesLabel = pokemon.speciesLabel,
            formName = pokemon.formName,
            typeNames = pokemon.typeNames,
            teraType = pokemon.teraType,
            level = pokemon.level,
            battleState = battleStateFor(pokemon, activeUuid),
            isActive = pokemon.uuid == activeUuid,
            isKo = pokemon.currentHp <= 0,
            status = pokemon.status,
            statStages = sortedStages(pokemon.statStages),
            currentHp = pokemon.currentHp,
            maxHp = pokemon.maxHp,
            hpPercent = hpPercent(pokemon.currentHp, pokemon.maxHp),
            hpIsExact = pokemon.exactHpValues,
            itemName = pokemon.itemName,
            itemState = valueState(pokemon.itemName != null, false),
            abilityName = pokemon.abilityName,
            abilityState = valueState(pokemon.abilityName != null, false),
            revealedMoves = exportMoves,
            moveList = exportMoves,
            baseStats = pokemon.baseStats?.toExport(),
            actualStats = pokemon.actualStats?.toExport(),
            inferredItemName = null,
            inferredAbilityName = null,
            inferredSpread = null,
            inferredMoves = emptyList(),
            inferenceSource = null,
        )
    }

    /**
     * Revealed item and ability names take precedence over inferred ones, while the inferred
     * fields keep the raw guess; moveList stays empty and revealedMoves lists only moves seen in
     * battle.
     */
    private fun buildOpponentPokemonState(
        pokemon: CalcPokemonSnapshot,
        activeUuid: UUID?,
        inferredSet: EffectiveBattleSet,
    ): ExportPokemonState {
        val itemState = itemStateFor(pokemon, inferredSet)
        val abilityState = abilityStateFor(pokemon, inferredSet)
        val itemName = pokemon.itemName ?: inferredSet.item.first
        val abilityName = pokemon.abilityName ?: inferredSet.ability.first
        return ExportPokemonState(
            uuid = pokemon.uuid.toString(),
            displayName = pokemon.displayName,
            speciesId = pokemon.speciesId,
            speciesKey = pokemon.speciesKey,
            speciesLabel = pokemon.speciesLabel,
            formName = pokemon.formName,
            typeNames = pokemon.typeNames,
            teraType = pokemon.teraType,
            level = pokemon.level,
            battleState = battleStateFor(pokemon, activeUuid),
            isActive = pokemon.uuid == activeUuid,
            isKo = pokemon.currentHp <= 0,
            status = pokemon.status,
            statStages = sortedStages(pokemon.statStages),
            currentHp = pokemon.currentHp,
            maxHp = pokemon.maxHp,
            hpPercent = hpPercent(pokemon.currentHp, pokemon.maxHp),
            hpIsExact = pokemon.exactHpValues,
            itemName = itemName,
            itemState = itemState,
            abilityName = abilityName,
            abilityState = abilityState,
            revealedMoves = pokemon.revealedMoves,
            moveList = emptyList(),
            baseStats = pokemon.baseStats?.toExport(),
            actualStats = pokemon.actualStats?.toExport(),
            inferredItemName = inferredSet.item.first,
            inferredAbilityName = inferredSet.ability.first,
            inferredSpread = inferredSet.spread.toExportSpread(inferredSet.spreadLabel),
            inferredMoves = inferredSet.moves.map { toMoveKnowledge(it) },
            inferenceSource = inferredSet.sourceLabel,
        )
    }

    /**
     * The switch preview's hazard-adjusted HP overrides the player's HP in the damage calculation,
     * so the numbers describe the player switching in rather than staying in.
     */
    private fun buildMatchup(
        snapshot: CalcBattleSnapshot,
        player: CalcPokemonSnapshot,
        opponent: CalcPokemonSnapshot,
        inferredSet: EffectiveBattleSet,
    ): ExportMatchup {
        val switchPreview = CalcBattleAnalysisSupport.buildSwitchPreview(player, snapshot)
        val damage = damageEngine.compute(
            snapshot = snapshot,
            player = player,
            opponent = opponent,
            opponentSet = inferredSet,
            playerHpOverride = switchPreview.effectiveCurrentHp,
            ignorePlayerAbility = false,
        )
        // The hazard note, if any, comes first, followed by the damage warnings, with duplicates
        // dropped.
        val warnings = linkedSetOf<String>()
        switchPreview.hazardNoteText?.let { warnings += it }
        warnings += damage.warnings

        // Only the first four damage rows on each side are exported, in the order the engine
        // returns them.
        return ExportMatchup(
            playerUuid = player.uuid.toString(),
            playerLabel = player.speciesLabel,
            opponentUuid = opponent.uuid.toString(),
            opponentLabel = opponent.speciesLabel,
            matchupLabel = CalcBattleAnalysisSupport.buildMatchupLabel(player, opponent),
            hazardAdjustedSwitchInHp = ExportHpState(
                currentHp = switchPreview.effectiveCurrentHp,
                maxHp = player.maxHp,
                hpPercent = hpPercent(switchPreview.effectiveCurrentHp, player.maxHp),
            ),
            switchSummaryText = switchPreview.summaryText,
            hazardNoteText = switchPreview.hazardNoteText,
            speedCall = CalcBattleAnalysisSupport.buildSpeedText(player, opponent, inferredSet),
            playerMoves = damage.yourMoves.take(4).map { toCalcRow(it) },
            opponentMoves = damage.opponentMoves.take(4).map { toCalcRow(it) },
            inference = ExportMatchupInference(
                inferredSet.sourceLabel,
                opponent.itemName ?: inferredSet.item.first,
                itemStateFor(opponent, inferredSet),
                confidenceLabel(opponent.itemName, inferredSet.item.second, null),
                opponent.abilityName ?: inferredSet.ability.first,
                abilityStateFor(opponent, inferredSet),
                confidenceLabel(opponent.abilityName, inferredSet.ability.second, null),
                inferredSet.spread.toExportSpread(inferredSet.spreadLabel),
                mergedMoves(opponent.revealedMoves, inferredSet.moves),
            ),
            warnings = warnings.toList(),
        )
    }

    /**
     * Moves are keyed by lowercased name, so "Surf" and "surf" merge; revealed moves keep their
     * order, and new inferred moves are appended after them.
     */
    private fun mergedMoves(
        revealedMoves: List<String>,
        inferredMoves: List<InferenceMoveSlot>,
    ): List<ExportMoveKnowledge> {
        val merged = linkedMapOf<String, ExportMoveKnowledge>()
        revealedMoves.forEach { move ->
            merged[move.lowercase()] = ExportMoveKnowledge(
                moveName = move,
                state = "revealed",
                confidence = "High",
            )
        }
        // Revealed moves take precedence over inferred ones with the same name
        inferredMoves.forEach { move ->
            merged.putIfAbsent(move.moveName.lowercase(), toMoveKnowledge(move))
        }
        return merged.values.toList()
    }

    /**
     * An unsupported estimate shows its first warning in lowercase, or "unsupported" when it has
     * none; a supported one shows "min - max%" only when both percents are present, and
     * "best-effort" otherwise.
     */
    private fun toCalcRow(estimate: DamageEstimate): ExportCalcRow {
        val damageText = if (!estimate.supported) {
            estimate.warnings.firstOrNull()?.lowercase() ?: "unsupported"
        } else if (estimate.minPercent != null && estimate.maxPercent != null) {
            "${CalcBattleAnalysisSupport.formatPercent(estimate.minPercent)} - ${CalcBattleAnalysisSupport.formatPercent(estimate.maxPercent)}%"
        } else {
            "best-effort"
        }
        return ExportCalcRow(
            moveName = estimate.moveName,
            damageText = damageText,
            koText = estimate.koLabel,
            confidence = when (estimate.confidence) {
                // The when covers all three confidence constants, so every estimate maps to a
                // lowercase label.
                DamageConfidence.HIGH -> "high"
                DamageConfidence.MEDIUM -> "medium"
                DamageConfidence.LOW -> "low"
            },
            warnings = estimate.warnings,
            supported = estimate.supported,
        )
    }

    /**
     * The state is the enum constant's name in lowercase, so an upper-case constant name becomes
     * its lowercase form.
     */
    private fun toMoveKnowledge(move: InferenceMoveSlot): ExportMoveKnowledge =
        ExportMoveKnowledge(
            moveName = move.moveName,
            state = move.state.name.lowercase(),
            confidence = move.confidenceLabel,
        )

    /**
     * A null spread exports as null; a revealed spread is labelled "High", while a guessed one
     * uses its own confidenceLabel or "Medium".
     */
    private fun InferenceSpread?.toExportSpread(label: String?): ExportSpreadKnowledge? {
        if (this == null) return null
        return ExportSpreadKnowledge(
            label = label,
            state = state.name.lowercase(),
            confidenceLabel = confidenceLabel(
                revealedValue = null,
                state = state,
                guessedConfidence = confidenceLabel,
            ),
            natureName = nature,
            evs = evs.toExport(),
        )
    }

    private fun CalcStats.toExport(): ExportStats =
        ExportStats(
            hp = this.hp,
            atk = this.atk,
            def = this.def,
            spa = this.spa,
            spd = this.spd,
            spe = this.spe,
        )

    /**
     * KO is checked first, so a fainted active Pokémon reports "ko" rather than "active".
     */
    private fun battleStateFor(pokemon: CalcPokemonSnapshot, activeUuid: UUID?): String =
        when {
            pokemon.currentHp <= 0 -> "ko"
            pokemon.uuid == activeUuid -> "active"
            else -> "benched"
        }

    /**
     * Both player calls pass false for guessed, so the player side never reports "guessed".
     */
    private fun valueState(isKnown: Boolean, guessed: Boolean): String =
        when {
            isKnown -> "revealed"
            guessed -> "guessed"
            else -> "unknown"
        }

    /**
     * Uses the same precedence as the item name chosen in buildOpponentPokemonState, so the name
     * and its state always agree.
     */
    private fun itemStateFor(pokemon: CalcPokemonSnapshot, inferredSet: EffectiveBattleSet): String = when {
        pokemon.itemName != null -> "revealed"
        inferredSet.item.first != null -> "guessed"
        else -> "unknown"
    }

    /**
     * Uses the same precedence as the ability name chosen in buildOpponentPokemonState.
     */
    private fun abilityStateFor(pokemon: CalcPokemonSnapshot, inferredSet: EffectiveBattleSet): String = when {
        pokemon.abilityName != null -> "revealed"
        inferredSet.ability.first != null -> "guessed"
        else -> "unknown"
    }

    /**
     * A revealed value gives "High" regardless of state, and any state other than revealed or
     * guessed gives null.
     */
    private fun confidenceLabel(
        revealedValue: String?,
        state: InferenceValueState,
        guessedConfidence: String?,
    ): String? = when {
        revealedValue != null -> "High"
        state == InferenceValueState.REVEALED -> "High"
        state == InferenceValueState.GUESSED -> guessedConfidence ?: "Medium"
        else -> null
    }

    /**
     * associate builds an insertion-ordered map, so the comparator's order survives in the export.
     */
    private fun sortedStages(stages: Map<String, Int>): Map<String, Int> =
        stages.entries.sortedWith(StatStageNameComparator()).associate { it.key to it.value }

    // Percentage truncated to one decimal place
    private fun hpPercent(currentHp: Int, maxHp: Int): Double {
        // A zero or negative max HP yields 0.0 instead of dividing by it.
        if (maxHp <= 0) return 0.0
        // Scales to tenths of a percent and truncates; for example, 1 of 3 HP gives 333.33, then
        // 333, then 33.3, and 199 of 200 gives 99.5.
        return ((currentHp * 1000.0 / maxHp).toInt() / 10.0)
    }
}
