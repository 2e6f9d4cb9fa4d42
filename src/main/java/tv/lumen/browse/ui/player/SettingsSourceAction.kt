/*
 * Reports the picked source's position in sources, matched by streamId. If nothing matches, the -1
 * from indexOfFirst is coerced to 0, which picks the first source.
 */
package tv.lumen.browse.ui.player

import tv.lumen.browse.data.PlaybackSource

internal class SettingsSourceAction(private val sources: List<PlaybackSource>, private val onPickSource: (Int) -> Unit, private val source: PlaybackSource) : Function0<Unit> {
    override fun invoke() {
        onPickSource.invoke(sources.indexOfFirst { it.streamId == source.streamId }.coerceAtLeast(0))
    }
}
