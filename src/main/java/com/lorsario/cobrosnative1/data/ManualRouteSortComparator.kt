/*
 * Orders pairs by their nullable Long second element, nulls first, ignoring the first element.
 */
package com.lorsario.cobrosnative1.data

private class ManualRouteSortComparator<T> : Comparator<Pair<T, Long?>> {
    override fun compare(a: Pair<T, Long?>, b: Pair<T, Long?>): Int {
        return compareValues(a.second, b.second)
    }
}
