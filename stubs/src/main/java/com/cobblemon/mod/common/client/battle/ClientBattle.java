/*
 * Stand-in for Cobblemon's client battle: only what DalneBex reads. The stand-in game reads it from a battle
 * JSON file with these field names.
 */
package com.cobblemon.mod.common.client.battle;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ClientBattle {
    public UUID battleId;
    public int turn;
    public String weather, terrain;
    /** Conditions on the whole field, such as "Trick Room". */
    public List<String> fieldConditions = List.of();
    public Side player, opponent;

    public static final class Side {
        /** Name, such as "Stealth Rock" or "Spikes", to layers. */
        public Map<String, Integer> sideConditions = Map.of();
        public UUID activeUuid;
        public List<Pokemon> team = List.of();
    }

    public static final class Pokemon {
        public UUID uuid;
        public String name, species, form, status, item, ability, teraType;
        public int level, hp, maxHp;
        /** False for the opponent's: hp and maxHp are then a percentage. */
        public boolean hpExact;
        /** "atk", "def", "spa", "spd" or "spe" to a stage from -6 to 6. */
        public Map<String, Integer> statStages = Map.of();
        /** All of the player's moves; the opponent's revealed ones. */
        public List<String> moves = List.of();
        /** The player's own stats by "hp", "atk", "def", "spa", "spd", "spe"; null for the opponent's. */
        public Map<String, Integer> stats;
    }
}
