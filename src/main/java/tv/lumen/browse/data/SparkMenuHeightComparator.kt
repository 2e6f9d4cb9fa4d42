/*
 * Orders indices into the spark menu list by the height of the referenced source.
 */
package tv.lumen.browse.data

internal class SparkMenuHeightComparator(private val sparkMenu: List<PlaybackSource>) : Comparator<Int> {
                    override fun compare(o1: Int, o2: Int): Int = compareValues(sparkMenu[o1].height, sparkMenu[o2].height)
                }
