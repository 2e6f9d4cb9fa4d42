/*
 * Lists the two import tabs, Local and QrUpload.
 */
package tv.lumen.browse.ui.player

internal enum class ImportTab {
    Local,
    QrUpload,
}
