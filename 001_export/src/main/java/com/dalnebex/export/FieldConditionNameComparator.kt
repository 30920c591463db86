/*
 * Sorts FieldCondition-keyed map entries by display name, compared case-sensitively. Entries with
 * equal names compare as equal.
 */
package com.dalnebex.export

import com.dalnebex.BattleStateTracker.FieldCondition

class FieldConditionNameComparator : Comparator<Map.Entry<FieldCondition, *>> {
    override fun compare(a: Map.Entry<FieldCondition, *>, b: Map.Entry<FieldCondition, *>): Int {
        return compareValues(
            a.key.displayName,
            b.key.displayName
        )
    }
}
