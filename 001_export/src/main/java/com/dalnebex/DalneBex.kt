package com.dalnebex

import com.dalnebex.export.BattleExportService
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** The client entrypoint: the battle export runs at the end of every client tick. */
class DalneBex : ClientModInitializer {
    override fun onInitializeClient() {
        // The listener is registered once and then runs on every client tick, whether or not a
        // battle is on.
        ClientTickEvents.END_CLIENT_TICK.register { BattleExportService.tick() }
        LOGGER.info("DalneBex battle export started")
    }

    companion object {
        /**
         * This is the one named logger that the mod shares.
         */
        val LOGGER: Logger = LoggerFactory.getLogger("DalneBex")
    }
}
