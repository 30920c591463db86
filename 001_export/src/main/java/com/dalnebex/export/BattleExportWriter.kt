/*
 * Writes a battle export to disk in up to three forms. latest.json holds a pretty-printed JSON
 * snapshot that each call overwrites. latest.txt optionally holds a plain-text summary. An
 * optional per-battle history file grows by one compact JSON line per call. computeFingerprint
 * hashes the export with its write time and fingerprint blanked, so the hash does not change when
 * only those fields differ. renderText walks the field, the side conditions, the active Pokemon,
 * the teams, the matchup and the notes in a fixed order, and private helpers format each Pokemon
 * and each HP percentage.
 */
package com.dalnebex.export

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

class BattleExportWriter(
    private val prettyGson: Gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create(),
    private val compactGson: Gson = GsonBuilder().disableHtmlEscaping().create(),
) {
    /**
     * The directory is created first so the writes below never hit a missing parent. Each file is
     * written separately, so a failure partway through leaves the earlier files already replaced.
     */
    fun write(export: CodexBattleExport, directory: Path, writeTxt: Boolean, writeHistory: Boolean) {
        Files.createDirectories(directory)

        val latestJson = directory.resolve("latest.json")
        // TRUNCATE_EXISTING stops a shorter new snapshot from leaving the tail of a longer old one
        // in the file.
        Files.writeString(
            latestJson,
            prettyGson.toJson(export),
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE,
        )

        if (writeTxt) {
            val latestTxt = directory.resolve("latest.txt")
            Files.writeString(
                latestTxt,
                renderText(export),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
            )
        }

        if (writeHistory) {
            val historyDirectory = directory.resolve("history")
            Files.createDirectories(historyDirectory)
            // The battle id names the history file, so every export of one battle lands in the
            // same file. APPEND plus the trailing newline keep exactly one compact JSON object per
            // line.
            val historyFile = historyDirectory.resolve("${export.meta.battleId}.jsonl")
            Files.writeString(
                historyFile,
                compactGson.toJson(export) + "\n",
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
                StandardOpenOption.WRITE,
            )
        }
    }

    /**
     * Returns a lowercase hex SHA-256 of the compact JSON of a copy of the export. The export
     * passed in is not modified.
     */
    fun computeFingerprint(export: CodexBattleExport): String {
        // Blank out volatile meta fields so the hash only reflects battle content
        val normalized = export.copy(
            meta = export.meta.copy(
                writtenAt = "",
                fingerprint = "",
            )
        )
        val bytes = compactGson.toJson(normalized).toByteArray(StandardCharsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Hex formatting of a Byte treats it as unsigned, so -1 becomes ff and the 32-byte digest
        // always gives 64 characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Sections are appended in a fixed order. trimEnd removes trailing blank lines, such as the
     * one after the matchup section, and the result then always ends with exactly one newline.
     */
    fun renderText(export: CodexBattleExport): String = buildString {
        appendLine("Turn ${export.meta.turn}")
        appendLine("Battle: ${export.meta.battleId}")
        appendLine("Written: ${export.meta.writtenAt}")
        appendLine()
        appendLine(
            "Field: Weather=${export.field.weather ?: "None"} | Terrain=${export.field.terrain ?: "None"}"
        )
        if (export.field.fieldConditions.isNotEmpty()) {
            appendLine(
                "Field conditions: " + export.field.fieldConditions.joinToString(", ") { condition ->
                    buildString {
                        append(condition.name)
                        // A stack count is shown only above one, and turns remaining only when
                        // known. With stacks 3 and turns 2, a condition prints as "name x3 (2)".
                        if (condition.stacks > 1) {
                            append(" x")
                            append(condition.stacks)
                        }
                        condition.turnsRemaining?.let { turns ->
                            append(" (")
                            append(turns)
                            append(")")
                        }
                    }
                }
            )
        }
        appendLine("Your side: ${formatConditions(export.field.playerSideConditions)}")
        appendLine("Opponent side: ${formatConditions(export.field.opponentSideConditions)}")
        appendLine()
        appendLine("Your active: ${formatActive(export.player)}")
        appendLine("Opponent active: ${formatActive(export.opponent)}")
        appendLine()
        appendLine("Your team:")
        export.player.team.forEach { pokemon ->
            appendLine("  - ${formatPokemon(pokemon)}")
        }
        appendLine("Opponent team:")
        export.opponent.team.forEach { pokemon ->
            appendLine("  - ${formatPokemon(pokemon)}")
        }
        appendLine()
        export.activeMatchup?.let { matchup ->
            appendLine("Active matchup: ${matchup.matchupLabel}")
            matchup.switchSummaryText?.let { summary ->
                appendLine("  $summary")
            }
            matchup.hazardNoteText?.let { notes ->
                appendLine("  Hazards: $notes")
            }
            matchup.speedCall?.let { speedCall ->
                appendLine("  $speedCall")
            }
            appendLine("  Your moves:")
            matchup.playerMoves.forEach { move ->
                appendLine("    - ${move.moveName}: ${move.damageText} | ${move.koText}")
            }
            appendLine("  Opponent moves:")
            matchup.opponentMoves.forEach { move ->
                appendLine("    - ${move.moveName}: ${move.damageText} | ${move.koText}")
            }
            appendLine("  Inference: ${matchup.inference.source}")
            appendLine(
                "    Item=${matchup.inference.itemName ?: "Unknown"} (${matchup.inference.itemState}), " +
                    "Ability=${matchup.inference.abilityName ?: "Unknown"} (${matchup.inference.abilityState})"
            )
            // The spread line appears only when a spread exists and its label is non-null.
            matchup.inference.spread?.label?.let { spreadLabel ->
                appendLine("    Spread=$spreadLabel (${matchup.inference.spread.state})")
            }
            appendLine()
        }
        if (export.inferenceNotes.missingData.isNotEmpty()) {
            appendLine("Key uncertainty:")
            export.inferenceNotes.missingData.forEach { note ->
                appendLine("  - $note")
            }
        }
        if (export.inferenceNotes.warnings.isNotEmpty()) {
            appendLine("Warnings:")
            // Only the first eight warnings are printed, whereas every missing-data note is
            // listed.
            export.inferenceNotes.warnings.take(8).forEach { warning ->
                appendLine("  - $warning")
            }
        }
    }.trimEnd() + "\n"

    private fun formatConditions(conditions: Map<String, Int>): String {
        if (conditions.isEmpty()) return "None"
        // Entries follow the map's own iteration order. A count of one or less prints the bare
        // name.
        return conditions.entries.joinToString(", ") { (name, stacks) ->
            if (stacks > 1) "$name x$stacks" else name
        }
    }

    private fun formatActive(side: ExportSideState): String {
        // The active Pokemon is found by matching its uuid within the side's team. When no team
        // member matches, the result is None.
        val active = side.team.firstOrNull { pokemon -> pokemon.uuid == side.activeUuid } ?: return "None"
        return formatPokemon(active)
    }

    private fun formatPokemon(pokemon: ExportPokemonState): String {
        val hpText = buildString {
            append(pokemon.currentHp)
            append('/')
            append(pokemon.maxHp)
            append(" (")
            append(formatPercent(pokemon.hpPercent))
            append('%')
            // Inexact HP is still printed as numbers, but with "approx" added inside the
            // parentheses.
            if (!pokemon.hpIsExact) {
                append(", approx")
            }
            append(')')
        }
        // Flags keep this order: active, ko, status, item, ability. Item and ability are listed
        // only when their names are non-null.
        val flags = buildList {
            if (pokemon.isActive) add("active")
            if (pokemon.isKo) add("ko")
            pokemon.status?.let(::add)
            if (pokemon.itemName != null) add("item=${pokemon.itemName} (${pokemon.itemState})")
            if (pokemon.abilityName != null) add("ability=${pokemon.abilityName} (${pokemon.abilityState})")
        }
        return buildString {
            append(pokemon.speciesLabel)
            append(": ")
            append(hpText)
            if (flags.isNotEmpty()) {
                append(" | ")
                append(flags.joinToString(", "))
            }
        }
    }

    private fun formatPercent(value: Double): String {
        // Rounds to one decimal and drops a trailing .0. For example, 45.26 becomes 45.3 and 50.0
        // becomes 50. round sends halves to the even neighbour, so 12.25 gives 12.2.
        val rounded = kotlin.math.round(value * 10.0) / 10.0
        return if (rounded == rounded.toInt().toDouble()) rounded.toInt().toString() else rounded.toString()
    }
}
