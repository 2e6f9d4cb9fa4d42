/*
 * Compares two positions in the menu source list by the heights stored there.
 */
package tv.lumen.browse.data

internal class MenuSourceHeightComparator(private val menuSources: List<PlaybackSource>) : Comparator<Int> {
        override fun compare(o1: Int, o2: Int): Int = compareValues(menuSources[o1].height, menuSources[o2].height)
    }
