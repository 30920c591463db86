/* Stand-in for Cobblemon's client: the battle it shows, null when there is none. */
package com.cobblemon.mod.common.client;

import com.cobblemon.mod.common.client.battle.ClientBattle;

public final class CobblemonClient {
    public static volatile ClientBattle battle;

    private CobblemonClient() {
    }
}
