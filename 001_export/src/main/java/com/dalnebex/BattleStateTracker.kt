package com.dalnebex

import java.util.UUID

/** Remembers, across captures of one battle, the turn at which each field condition was first shown. */
object BattleStateTracker {
    /**
     * durationTurns is counted from the turn at which the tracker first sees the condition.
     */
    enum class FieldCondition(val displayName: String, val durationTurns: Int) {
        TRICK_ROOM("Trick Room", 5),
        GRAVITY("Gravity", 5),
        MAGIC_ROOM("Magic Room", 5),
        WONDER_ROOM("Wonder Room", 5),
    }

    private var battleId: UUID? = null
    private var turn = 0
    private val startTurns = linkedMapOf<FieldCondition, Int>()

    /** Notes the turn and the field conditions that the battle shows now; those no longer shown are forgotten. */
    fun update(battleId: UUID, turn: Int, conditionNames: Collection<String>) {
        // A new battle id drops the start turns from the last battle, so they never carry over.
        if (battleId != this.battleId) startTurns.clear()
        this.battleId = battleId
        this.turn = turn
        // Names are matched to display names ignoring case, and names that match no condition are
        // ignored.
        val shown = FieldCondition.entries.filter { condition ->
            conditionNames.any { it.equals(condition.displayName, ignoreCase = true) }
        }
        // A condition that is no longer shown is forgotten, so if it comes back it starts again
        // from that turn.
        startTurns.keys.retainAll(shown.toSet())
        // putIfAbsent keeps the first turn at which a condition was shown, not the latest.
        shown.forEach { startTurns.putIfAbsent(it, turn) }
    }

    /** Each condition on the field with the turn at which it was first shown. */
    fun getFieldConditions(): Map<FieldCondition, Int> = startTurns.toMap()

    fun getFieldConditionTurnsRemaining(condition: FieldCondition): String? {
        val start = startTurns[condition] ?: return null
        // First shown on turn 3 and now turn 5 gives 5 - (5 - 3) = 3. A condition past its
        // duration gives "0", never a negative number.
        return (condition.durationTurns - (turn - start)).coerceAtLeast(0).toString()
    }
}
