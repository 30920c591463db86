package com.dalnebex.export

import java.util.Locale

class StatStageNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            ((a as Map.Entry<*, *>).key as String).lowercase(Locale.ROOT),
            ((b as Map.Entry<*, *>).key as String).lowercase(Locale.ROOT)
        )
    }
}
