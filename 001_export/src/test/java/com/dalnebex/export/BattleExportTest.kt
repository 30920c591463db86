/*
 * The first test registers the client entrypoint, loads a stub battle into CobblemonClient and
 * fires one end-of-tick event. It then reads back the latest JSON, the text summary and the
 * per-battle history. The second test drives the coordinator with fingerprints and clock values in
 * milliseconds, showing when it writes, holds or drops an export.
 */
package com.dalnebex.export

import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.client.battle.ClientBattle
import com.dalnebex.DalneBex
import com.dalnebex.PanelConfig
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.minecraft.client.MinecraftClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BattleExportTest {
    @Test
    fun `a client tick during a battle writes latest json, latest txt and the history`() {
        val directory = PanelConfig.resolveBattleExportDirectory()
        // The directory is cleared first, so the files come from this tick and the history has one
        // line.
        directory.toFile().deleteRecursively()
        // Registers the tick handler as the game would at start-up.
        DalneBex().onInitializeClient()
        val battleFile = Path.of(System.getProperty("basedir"), "../stubs/battles/turn-1.json")
        CobblemonClient.battle = Gson().fromJson(Files.readString(battleFile), ClientBattle::class.java)

        // The files are read right after this call, so the export is expected to be written within
        // this tick.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(MinecraftClient())

        val latest = Gson().fromJson(Files.readString(directory.resolve("latest.json")), JsonObject::class.java)
        assertEquals(1, latest.getAsJsonObject("meta").get("turn").asInt)
        val matchup = latest.getAsJsonObject("activeMatchup")
        assertEquals("Garchomp vs Gengar", matchup.get("matchupLabel").asString)
        assertTrue(matchup.getAsJsonArray("playerMoves")[0].asJsonObject.get("damageText").asString.endsWith("%"))
        assertTrue(Files.readString(directory.resolve("latest.txt")).startsWith("Turn 1\n"))
        // There is one history file per battle id, with one line per write.
        val history = directory.resolve("history/${CobblemonClient.battle.battleId}.jsonl")
        assertEquals(1, Files.readAllLines(history).size)
    }

    @Test
    fun `the coordinator writes each change once, not faster than the debounce`() {
        val coordinator = BattleExportCoordinator(debounceMs = 250)
        val first = export("a")
        assertSame(first, coordinator.nextWrite(first, 1_000))
        // The fingerprint matches the last write, so there is nothing to write.
        assertNull(coordinator.nextWrite(export("a"), 5_000))

        // Within 250 ms of the last write a change is held, then written once the debounce has passed
        assertEquals("b", coordinator.nextWrite(export("b"), 5_000)?.meta?.fingerprint)
        val changed = export("c")
        // This is 100 ms after the write at 5000, so the change is held.
        assertNull(coordinator.nextWrite(changed, 5_100))
        assertNull(coordinator.nextWrite(changed, 5_200))
        // This is exactly 250 ms after, so the held change is written.
        assertSame(changed, coordinator.nextWrite(changed, 5_250))

        // A change that reverts to what was last written within the debounce is dropped, not written later
        assertNull(coordinator.nextWrite(export("d"), 5_300))
        // The export is back to what was written at 5250, so the held change is dropped.
        assertNull(coordinator.nextWrite(changed, 5_400))
        assertNull(coordinator.nextWrite(changed, 5_500))

        // After a reset the same battle is written again at once
        coordinator.reset()
        // Only 10 ms after the last write, yet it is written.
        assertEquals("c", coordinator.nextWrite(export("c"), 5_260)?.meta?.fingerprint)
    }

    /**
     * The exports built here differ only in fingerprint.
     */
    private fun export(fingerprint: String) = CodexBattleExport(
        meta = ExportMeta(1, "test", "", "battle", 1, fingerprint),
        field = ExportFieldState(null, null, emptyList(), emptyMap(), emptyMap()),
        player = ExportSideState(null, emptyList()),
        opponent = ExportSideState(null, emptyList()),
        activeMatchup = null,
        matchupMatrix = emptyList(),
        inferenceNotes = ExportInferenceNotes(emptyList(), emptyList(), emptyList()),
    )
}
