/*
 * Orders list indices by the height of the source each index points to.
 */
package tv.lumen.browse.data

internal class AnimeSourceHeightComparator(private val animeSources: List<PlaybackSource>) : Comparator<Int> {
        override fun compare(o1: Int, o2: Int): Int = compareValues(animeSources[o1].height, animeSources[o2].height)
    }
