package tv.lumen.browse.ui.detail

import androidx.compose.runtime.MutableState

import tv.lumen.browse.data.EpisodeItem

/**
 * Sets the resume-episode-focus flag and then starts the bound episode through the supplied
 * playback callback.
 */
internal class PlayEpisodeAction(
    private val onPlayEpisode: (EpisodeItem) -> Unit,
    private val episode: EpisodeItem,
    private val resumeEpisodeFocus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        resumeEpisodeFocus.value = true
        onPlayEpisode(episode)
    }
}
