/*
 * Names the image shapes a component can request: poster, circle or backdrop.
 */
package tv.lumen.browse.ui.components

enum class ImageKind {
    Poster,
    Circle,
    Backdrop,
}
