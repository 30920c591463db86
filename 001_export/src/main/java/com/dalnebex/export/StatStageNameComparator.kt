/*
 * Sorts string-keyed map entries by their root-locale lowercase keys, so keys differing only in
 * case compare as equal.
 */
package com.dalnebex.export

import java.util.Locale

class StatStageNameComparator : Comparator<Map.Entry<String, *>> {
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int {
        return compareValues(
            a.key.lowercase(Locale.ROOT),
            b.key.lowercase(Locale.ROOT)
        )
    }
}
