package com.dalnebex

import com.google.gson.Gson
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.loader.api.FabricLoader

/** The mod's settings, read once from config/dalnebex.json where that file exists; defaults otherwise. */
object PanelConfig {
    // All parameters have defaults, so Gson keeps them for the keys that the file leaves out
    private class Settings(
        val battleExportEnabled: Boolean = true,
        val battleExportDebounceMs: Long = 250L,
        val battleExportWriteTxt: Boolean = true,
        val battleExportWriteHistory: Boolean = true,
        // Relative to the game directory
        val battleExportDirectory: String = "dalnebex/battle-export",
    )

    /**
     * The file is read once, on first use of PanelConfig, so edits take effect only after a
     * restart. A malformed file makes that first use throw.
     */
    private val settings: Settings = FabricLoader.getInstance().configDir.resolve("dalnebex.json").let { file ->
        if (Files.exists(file)) Gson().fromJson(Files.readString(file), Settings::class.java) else Settings()
    }

    /**
     * Each getter reads the settings loaded at start; nothing reloads them.
     */
    val battleExportEnabled: Boolean get() = settings.battleExportEnabled
    val battleExportDebounceMs: Long get() = settings.battleExportDebounceMs
    val battleExportWriteTxt: Boolean get() = settings.battleExportWriteTxt
    val battleExportWriteHistory: Boolean get() = settings.battleExportWriteHistory

    /**
     * Path.resolve keeps an absolute directory as it is and puts a relative one under the game
     * directory.
     */
    fun resolveBattleExportDirectory(): Path =
        FabricLoader.getInstance().gameDir.resolve(settings.battleExportDirectory)
}
