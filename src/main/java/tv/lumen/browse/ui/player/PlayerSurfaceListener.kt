/*
 * Mirrors ExoPlayer callbacks into Compose state for the player surface: the playing and buffering
 * flags, the spinner, the video aspect ratio, caption lines and manifest captions. It also
 * triggers failover on player errors or on an audio-language mismatch. A shared holdSeekSpinner
 * flag, set outside this class, keeps the spinner up until a callback sees the player READY and
 * either playing or set to play, and then clears it. Values that can change after construction are
 * read through State holders, so each callback sees the current lambda or setting.
 */
package tv.lumen.browse.ui.player

import android.util.Log
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import tv.lumen.browse.core.CrashLogger
import tv.lumen.browse.data.Caption
import tv.lumen.browse.data.PlaybackRequest
import tv.lumen.browse.data.PlaybackState
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Player listener that drives the surface's playing, buffering, caption,
 * aspect ratio and failover state.
 */
class PlayerSurfaceListener(
    private val holdSeekSpinner: java.util.concurrent.atomic.AtomicBoolean,
    private val exo: ExoPlayer,
    private val request: PlaybackRequest,
    private val isPlayingState: MutableState<Boolean>,
    private val bufferingState: MutableState<Boolean>,
    private val showBufferSpinnerState: MutableState<Boolean>,
    private val activePlaybackProviderState: MutableState<String?>,
    private val failoverLatest: State<(String) -> Unit>,
    private val videoAspectState: MutableFloatState,
    private val timelineOverrideLatest: State<Boolean>,
    private val cueLinesState: MutableState<List<String>>,
    private val isAnime: Boolean,
    private val sharedManifestLatest: State<Boolean>,
    private val applyAnimeAudioLatest: State<() -> Unit>,
    private val expectedAudioLangLatest: State<String>,
    private val readyLatestForLang: State<PlaybackState.Ready?>,
    private val failedIdsLatest: State<Set<String>>,
    private val manifestCaptionsState: MutableState<List<Caption>>,
    private val captionIndexState: MutableIntState,
    private val activeCaptions: List<Caption>,
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) {
        // Progress is flushed without forcing each time playing turns false, whether from a pause,
        // a stall or the end of playback.
        if (!playing) flushProgress(exo, request, force = false)
        isPlayingState.value = playing
        // The held spinner is cleared only when the player is both playing and READY, so starting
        // to play while still buffering leaves it held.
        if (holdSeekSpinner.get() && playing &&
            exo.playbackState == Player.STATE_READY
        ) {
            holdSeekSpinner.set(false)
            bufferingState.value = false
            showBufferSpinnerState.value = false
        }
    }

    /**
     * Clears the held seek spinner once the player is ready and either playing
     * or set to play.
     */
    override fun onIsLoadingChanged(loading: Boolean) {
        // Returns early, keeping the hold, until the player is READY and playing or set to play;
        // the loading value itself is unused.
        if (!holdSeekSpinner.get() ||
            exo.playbackState != Player.STATE_READY ||
            (!exo.isPlaying && !exo.playWhenReady)
        ) {
            return
        }
        holdSeekSpinner.set(false)
        showBufferSpinnerState.value = false
        bufferingState.value = false
    }

    override fun onPlaybackStateChanged(playerState: Int) {
        // bufferingState follows STATE_BUFFERING on every transition, even while the spinner is
        // held.
        bufferingState.value = playerState == Player.STATE_BUFFERING
        if (holdSeekSpinner.get()) {
            val canPlay = playerState == Player.STATE_READY &&
                (exo.isPlaying || exo.playWhenReady)
            // For example, READY with playWhenReady false gives canPlay false, so the spinner
            // stays shown and the hold remains until play is requested.
            showBufferSpinnerState.value = !canPlay
            if (canPlay) {
                holdSeekSpinner.set(false)
                bufferingState.value = false
            }
        }
    }

    override fun onRenderedFirstFrame() {
        CrashLogger.logEvent("play_first_frame", "provider=${activePlaybackProviderState.value.orEmpty()} ${request.item.title}")
        if (holdSeekSpinner.get()) {
            if (
                exo.playbackState == Player.STATE_READY &&
                (exo.isPlaying || exo.playWhenReady)
            ) {
                holdSeekSpinner.set(false)
                bufferingState.value = false
                showBufferSpinnerState.value = false
            }
        } else {
            // With no hold pending, the first rendered frame hides the spinner outright.
            bufferingState.value = false
            showBufferSpinnerState.value = false
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // The hold and spinner are cleared on any error, and the log is flushed before failover is
        // invoked with the error code name, or player_error when there is none.
        holdSeekSpinner.set(false)
        showBufferSpinnerState.value = false
        Log.e(
            "LumenPlayer",
            "playback error audio=${request.animeAudio} code=${error.errorCodeName} msg=${error.message}",
        )
        CrashLogger.logEvent("play_error", "code=${error.errorCodeName} msg=${error.message} provider=${activePlaybackProviderState.value.orEmpty()}")
        CrashLogger.flushNow()
        failoverLatest.value(error.errorCodeName ?: "player_error")
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (videoSize.width > 0 && videoSize.height > 0) {
            CrashLogger.logEvent("play_video_size", "${videoSize.width}x${videoSize.height} provider=${activePlaybackProviderState.value.orEmpty()}")
            // Uses the display width: 1440x1080 with a pixel ratio of 1.0 gives 1.333, while the
            // same frame with a pixel ratio of 1.333 gives about 1.778.
            videoAspectState.floatValue =
                (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height.toFloat()
        }
    }

    override fun onCues(cueGroup: CueGroup) {
        // While the timeline override is active, cue lines are left unchanged.
        if (timelineOverrideLatest.value) {
            return
        }
        // Each cue's text is split on line breaks and trimmed, and blank lines are dropped. A cue
        // text of "Hi\n  there " yields "Hi" and "there", and cues without text add nothing.
        val lines =
            cueGroup.cues.flatMap { cue ->
                cue.text
                    ?.toString()
                    ?.split('\n', '\r')
                    ?.map { it.trim() }
                    ?.filter { it.isNotBlank() }
                    ?: emptyList()
            }
        cueLinesState.value = lines
    }

    override fun onTracksChanged(tracks: Tracks) {
        manifestCaptionsState.value = captionsFromExoTracks(tracks)
        if (isAnime && sharedManifestLatest.value) {
            applyAnimeAudioLatest.value()
        } else if (!isAnime) {
            val expectedAudio = expectedAudioLangLatest.value
            if (expectedAudio.isNotBlank()) {
                val audioLangs = extractExoAudioLanguages(tracks)
                // An empty language list leaves nothing to compare, so no failover happens.
                if (audioLangs.isNotEmpty() &&
                    expectedAudio !in audioLangs
                ) {
                    val ready = readyLatestForLang.value
                    val failed = failedIdsLatest.value
                    // A fallback exists only if some failover source's streamId is not already in
                    // the failed set; with no Ready state there is none.
                    val hasFallback =
                        ready?.failoverSources?.any { src ->
                            src.streamId !in failed
                        } ?: false
                    // Without a fallback, the mismatched stream keeps playing.
                    if (hasFallback) {
                        Log.w(
                            "LumenPlayer",
                            "container audio language mismatch expected=$expectedAudio " +
                                "found=$audioLangs \u2014 failing over",
                        )
                        failoverLatest.value("audio-language-mismatch")
                        // Returning here skips reapplying captions for the stream being failed
                        // over.
                        return
                    }
                }
            }
        }
        // A negative caption index skips this step; otherwise the selected caption is applied
        // again against the new track set.
        if (captionIndexState.intValue >= 0) {
            applyCaption(
                exo = exo,
                captions = activeCaptions,
                captionIndexState = captionIndexState,
                cueLinesState = cueLinesState,
                idx = captionIndexState.intValue,
            )
        }
    }
}
