/*
 * The two update screens; runDownload falls back to Prompt on failure.
 */
package tv.lumen.browse.ui.update

internal enum class UpdatePane {
    Prompt,
    Downloading,
}
