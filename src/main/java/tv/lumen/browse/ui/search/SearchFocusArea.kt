package tv.lumen.browse.ui.search

/**
 * The two panes of the search screen that focus can be in.
 */
private enum class SearchFocusArea {
  Keyboard,
  Results,
}
