package com.dalnebex.tracking

import com.dalnebex.BattleStateTracker
import com.dalnebex.compat.delta.DeltaBattlePlatformAdapter

object BattleStateFacade {
    /** The battle that the client shows, with the tracker brought up to date; null when there is none. */
    fun capture(adapter: DeltaBattlePlatformAdapter): BattleTruth? {
        // With no battle the tracker is left untouched and keeps its last state.
        val truth = adapter.readBattle() ?: return null
        // The tracker is updated before returning, so it matches the truth handed back.
        BattleStateTracker.update(truth.battleId, truth.turn, truth.fieldConditions)
        return truth
    }
}
