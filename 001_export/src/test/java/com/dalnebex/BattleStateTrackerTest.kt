/*
 * Checks how the shared tracker counts turns left from a condition's first sighting. It also
 * checks that conditions no longer shown are forgotten and that counting starts over for a new
 * battle.
 */
package com.dalnebex

import com.dalnebex.BattleStateTracker.FieldCondition
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BattleStateTrackerTest {
    @Test
    fun `turns left count from the turn a condition is first shown until it ends`() {
        // A random id makes the first update clear whatever the singleton kept from earlier.
        val battle = UUID.randomUUID()
        BattleStateTracker.update(battle, 3, listOf("Trick Room"))
        BattleStateTracker.update(battle, 5, listOf("Trick Room", "Gravity"))
        // Trick Room was first shown at turn 3 and it is now turn 5: 5 - (5 - 3) = 3.
        assertEquals("3", BattleStateTracker.getFieldConditionTurnsRemaining(FieldCondition.TRICK_ROOM))
        assertEquals("5", BattleStateTracker.getFieldConditionTurnsRemaining(FieldCondition.GRAVITY))

        BattleStateTracker.update(battle, 6, listOf("Gravity"))
        assertEquals(setOf(FieldCondition.GRAVITY), BattleStateTracker.getFieldConditions().keys)
        assertNull(BattleStateTracker.getFieldConditionTurnsRemaining(FieldCondition.TRICK_ROOM))

        // Another battle starts over
        BattleStateTracker.update(UUID.randomUUID(), 7, listOf("Gravity"))
        // Gravity restarts at turn 7: 5 - 0 = 5.
        assertEquals("5", BattleStateTracker.getFieldConditionTurnsRemaining(FieldCondition.GRAVITY))
    }
}
