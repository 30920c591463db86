package com.dalnebex.export

import com.dalnebex.BattleStateTracker

class FieldConditionNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            ((a as Map.Entry<*, *>).key as BattleStateTracker.FieldCondition).displayName,
            ((b as Map.Entry<*, *>).key as BattleStateTracker.FieldCondition).displayName
        )
    }
}
