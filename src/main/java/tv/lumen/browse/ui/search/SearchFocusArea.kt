/*
 * Enumerates the two search screen areas, Keyboard and Results.
 */
package tv.lumen.browse.ui.search

internal enum class SearchFocusArea {
  Keyboard,
  Results,
}
