package tv.lumen.browse.data

/** State of an in-progress / finished "resolve the best playable URL" operation. */
sealed interface PlaybackState {
    data object Loading : PlaybackState
    data class Failed(val reason: String) : PlaybackState

    /** [sources] is the full set to expose; [defaultIndex] points at the
     *  entry to start with. */
    data class Ready(
        val sources: List<PlaybackSource>,
        val defaultIndex: Int,
        val captions: List<Caption>,
        /** Alternate links kept off the in-player switcher. */
        val failoverSources: List<PlaybackSource> = emptyList(),
        /** Storyboard `.vtt` URL for in-player scrub thumbnails.
         *  Empty when no storyboard exists. */
        val thumbnailsVtt: String = "",
        /** Code of the title's original audio language (e.g. "en", "hi").
         *  Empty when unknown. */
        val originalLanguage: String = "",
    ) : PlaybackState
}
