/*
 * Names the two focus areas, hero and shelf.
 */
package tv.lumen.browse.ui.browse

enum class FocusZone { Hero, Shelf }
