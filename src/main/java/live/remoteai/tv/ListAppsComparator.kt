/*
 * Orders map entries by their string values, case-insensitively via root-locale lowercasing; keys
 * never affect the order.
 */
package live.remoteai.tv

import java.util.Locale

class ListAppsComparator<T> : Comparator<Map.Entry<T, String>> {
    override fun compare(o1: Map.Entry<T, String>, o2: Map.Entry<T, String>): Int {
        val name1 = o1.value.lowercase(Locale.ROOT)
        val name2 = o2.value.lowercase(Locale.ROOT)
        return name1.compareTo(name2)
    }
}
