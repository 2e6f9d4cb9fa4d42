/*
 * Plays one PlaybackRequest on an ExoPlayer and draws every TV overlay on top of it. The flow
 * starts in a LaunchedEffect that resolves the request, prepares the default source and loads the
 * scrub storyboard. Player listeners report buffering, errors and the end of playback. An error
 * calls failover, which moves to the next source not yet tried, and the end either plays the next
 * episode or asks whether to leave. A 250 ms loop reads the position, draws sidecar caption lines
 * and saves progress. The controls, sheets, import dialog and exit prompt are shown from
 * MutableState holders that the key handlers and handlePlayerBack also change, so those holders
 * decide what is on screen and which element takes focus.
 */
package tv.lumen.browse.ui.player

import android.os.SystemClock
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.text.CuesWithTiming
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.lumen.browse.LumenApplication
import tv.lumen.browse.core.CrashLogger
import tv.lumen.browse.data.AnimeAudioDub
import tv.lumen.browse.data.AnimeAudioPrefs
import tv.lumen.browse.data.AnimeAudioSub
import tv.lumen.browse.data.AnimeAudioTrack
import tv.lumen.browse.data.Caption
import tv.lumen.browse.data.CatalogRepository
import tv.lumen.browse.data.EpisodeItem
import tv.lumen.browse.data.PlaybackRequest
import tv.lumen.browse.data.PlaybackSource
import tv.lumen.browse.data.PlaybackState
import tv.lumen.browse.data.ScrubStoryboardResolver
import tv.lumen.browse.data.SeasonItem
import tv.lumen.browse.data.SubtitlePrefs
import tv.lumen.browse.data.ThumbnailStoryboard
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.data.isAnime
import tv.lumen.browse.data.subtitles.ImportedSubtitle
import tv.lumen.browse.data.subtitles.StorageEntry
import tv.lumen.browse.data.subtitles.SubtitleImportResult
import tv.lumen.browse.data.subtitles.SubtitleImporter
import tv.lumen.browse.data.subtitles.SubtitleUploadServer
import tv.lumen.browse.data.subtitles.ZipSubtitleChoice
import tv.lumen.browse.ui.components.LumenSpinner
import tv.lumen.browse.ui.icons.LumenDrawables
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.outfitFamily

/** Manifest (in-stream) text tracks are listed as captions whose id starts with this. */
internal const val ManifestCaptionPrefix = "exo:"

/** Progress is written at most this often while playing; leaving always writes. */
private const val ProgressFlushIntervalMs = 10_000L

/** Controls hide after this long without a key. */
private const val ControlsHideMs = 5_000L

/** Caption size choices: share of the default size and the text size in sp. */
internal val OnStreamFontSizeOptions: List<Pair<Float, Int>> = listOf(
    0.75f to 21, 1f to SubtitlePrefs.DefaultTextSp, 1.25f to 35, 1.5f to 42,
)

/** Caption colour choices. */
internal val OnStreamSubColorOptions: List<Pair<Color, String>> = listOf(
    Color.White to "White", Color(0xFFFFEB3B) to "Yellow", Color(0xFF00E5FF) to "Cyan", Color(0xFF76FF03) to "Green",
)

/**
 * Kept at file level, so every player shares one throttle; it starts at 0, so the first unforced
 * flush writes unless the device booted less than 10 s earlier.
 */
private var lastProgressFlushAt = 0L

/** Saves the position into continue watching; without [force], at most every 10 s. */
internal fun flushProgress(exo: ExoPlayer, request: PlaybackRequest, force: Boolean) {
    // Uses elapsedRealtime, which keeps counting through deep sleep and ignores wall-clock
    // changes, so the 10 s gap stays correct.
    val now = SystemClock.elapsedRealtime()
    // Example: with the last write at 100 000 and now at 105 000, the gap is 5 000 ms, which is
    // under 10 000, so the call returns without writing.
    if (!force && now - lastProgressFlushAt < ProgressFlushIntervalMs) return
    // Forced writes also reset the timer, so the periodic writer waits a full interval after
    // someone leaves or switches streams.
    lastProgressFlushAt = now
    // An unknown (TIME_UNSET) or zero duration is stored as 0 rather than passing the sentinel
    // into the library.
    val duration = exo.duration.takeIf { it != C.TIME_UNSET && it > 0L } ?: 0L
    // Cloud sync is asked for only on forced writes; the writes made every 10 s during playback
    // pass syncCloud = false.
    UserLibrary.upsertProgress(
        item = request.item,
        season = request.season,
        episode = request.episode,
        episodeTitle = request.episodeTitle,
        positionMs = exo.currentPosition,
        durationMs = duration,
        syncCloud = force,
    )
}

/** The text tracks a manifest carries, as captions. */
internal fun captionsFromExoTracks(tracks: Tracks): List<Caption> =
    tracks.groups.withIndex().filter { it.value.type == C.TRACK_TYPE_TEXT }.flatMap { (g, group) ->
        (0 until group.length).map { t ->
            val format = group.getTrackFormat(t)
            // A track with no language becomes "und". The label is the track's own label, else the
            // language's display name in the default locale, else the raw code. The id holds the
            // group's index among all groups, because withIndex runs before the text filter, plus
            // the track index: the first track of the third group gives "exo:2:0".
            val lang = format.language ?: "und"
            // The url is empty because the player selects a manifest track itself and nothing is
            // fetched for it.
            Caption(
                id = "$ManifestCaptionPrefix$g:$t",
                language = lang,
                label = format.label ?: Locale(lang).displayLanguage.ifBlank { lang },
                url = "",
            )
        }
    }

/** ISO 639-2 code for a language tag ("en", "eng", "en-US" all give "eng"). */
internal fun audioLanguageKey(code: String): String {
    // Region and script parts are cut at '-' or '_' first. Examples: "en-US" gives "en", then
    // "eng"; "pt_BR" gives "pt", then "por".
    val lang = code.substringBefore('-').substringBefore('_').lowercase(Locale.ROOT)
    // isO3Language throws when a language has no three-letter code, and runCatching then keeps the
    // cut tag; a blank result also falls back to it.
    return runCatching { Locale(lang).isO3Language }.getOrDefault(lang).ifBlank { lang }
}

/** The audio languages the current tracks offer. */
internal fun extractExoAudioLanguages(tracks: Tracks): List<String> =
    tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.flatMap { group ->
        (0 until group.length).mapNotNull { group.getTrackFormat(it).language }
    }.filter { it.isNotBlank() && it != "und" }.map { audioLanguageKey(it) }.distinct()

/**
 * Selects caption [idx] of [captions] (negative = off). A manifest caption turns on the player's
 * text track of its language; a sidecar caption is drawn from its parsed timeline instead.
 */
internal fun applyCaption(
    exo: ExoPlayer,
    captions: List<Caption>,
    captionIndexState: MutableIntState,
    cueLinesState: MutableState<List<String>>,
    idx: Int,
) {
    // The index is stored before anything else, so the sidecar LaunchedEffect keyed on it restarts
    // even when the player's parameters do not change.
    captionIndexState.intValue = idx
    // An index of -1 or one past the end gives null, which turns captions off.
    val caption = captions.getOrNull(idx)
    // Only ids carrying the manifest prefix are rendered by the player; everything else, including
    // off, goes through the parsed sidecar timeline.
    val manifestTrack = caption != null && caption.id.startsWith(ManifestCaptionPrefix)
    // The player's text rendering is disabled for sidecar captions, so manifest cues and sidecar
    // lines never show at the same time. A manifest caption is picked through the preferred
    // language and not by its group and track indexes.
    exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !manifestTrack)
        .setPreferredTextLanguage(if (manifestTrack) caption!!.language else null)
        .build()
    // For a sidecar caption or off, old lines are cleared at once; the polling loop fills them
    // again from the new timeline once it is parsed.
    if (!manifestTrack) cueLinesState.value = emptyList()
}

/** Shows the controls and restarts their hide timer. */
internal fun bump(activityTick: MutableIntState, controlsVisible: MutableState<Boolean>) {
    // Incrementing the tick restarts the hide-timer LaunchedEffect keyed on it, so each key press
    // gives the controls a fresh 5 s.
    activityTick.intValue++
    controlsVisible.value = true
}

/**
 * BACK in the player, innermost first: the import dialog, an open sheet, a scrub preview, the
 * controls, the exit prompt; with nothing open it asks whether to leave.
 */
internal fun handlePlayerBack(
    ready: PlaybackState.Ready?,
    exo: ExoPlayer,
    suppressBackUntilState: MutableLongState,
    exitConfirmState: MutableState<Boolean>,
    importDialogOpenState: MutableState<Boolean>,
    activityTickState: MutableIntState,
    controlsVisibleState: MutableState<Boolean>,
    sheetState: MutableState<PlayerSheet?>,
    pausedByEpisodeSheetState: MutableState<Boolean>,
    playRequester: FocusRequester,
    scrubFocusedState: MutableState<Boolean>,
    scrubPreviewMsState: MutableLongState,
) {
    // Presses that arrive inside the 150 ms window set at the end are ignored, so a repeating key
    // cannot close two layers at once.
    if (SystemClock.uptimeMillis() < suppressBackUntilState.longValue) return
    // Order matters: each branch closes only the innermost open layer, and the exit prompt is
    // raised only when nothing else is open.
    when {
        importDialogOpenState.value -> importDialogOpenState.value = false
        // PlayerSheet.None counts as closed here, the same as null.
        sheetState.value != null && sheetState.value != PlayerSheet.None -> {
            sheetState.value = null
            // Playback resumes only if the episode sheet paused it and the stream is Ready; a
            // sheet opened on paused video leaves it paused.
            if (pausedByEpisodeSheetState.value) {
                pausedByEpisodeSheetState.value = false
                if (ready != null) exo.play()
            }
            bump(activityTickState, controlsVisibleState)
            // requestFocus can throw when the requester is not attached to a node yet, so failures
            // are swallowed and focus stays where it is.
            runCatching { playRequester.requestFocus() }
        }
        // A scrub preview is live only while the bar is focused and the preview is at or above 0;
        // BACK drops the preview without seeking.
        scrubFocusedState.value && scrubPreviewMsState.longValue >= 0L -> {
            scrubPreviewMsState.longValue = -1L
            bump(activityTickState, controlsVisibleState)
        }
        // Exit prompt already open: BACK closes it and stays in the player.
        exitConfirmState.value -> exitConfirmState.value = false
        // Controls showing with nothing else open: BACK hides them before it asks to leave.
        controlsVisibleState.value -> controlsVisibleState.value = false
        else -> exitConfirmState.value = true
    }
    // One press acts once, even if the key repeats.
    suppressBackUntilState.longValue = SystemClock.uptimeMillis() + 150L
}

/** Plays [request]: resolves its sources, plays the best one and fails over to the next on an error. */
@androidx.annotation.OptIn(markerClass = [androidx.media3.common.util.UnstableApi::class])
@Composable
fun PlayerScreen(
    request: PlaybackRequest,
    onBack: () -> Unit,
    onSwitchStream: (PlaybackRequest) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val appCtx = context.applicationContext
    val scope = rememberCoroutineScope()
    // Sizes are scaled against a 1920-wide design: a 960 dp wide screen gives a factor of 0.5.
    val metrics = OnStreamMetrics(LocalConfiguration.current.screenWidthDp / 1920f, forEpisode = request.isEpisode)

    // Keyed on request, so switching episode or audio starts again from Loading.
    var state by remember(request) { mutableStateOf<PlaybackState>(PlaybackState.Loading) }
    val ready = state as? PlaybackState.Ready
    // Not keyed on request, so the caption sync offset carries over when the stream is switched.
    val subtitleOffsetMs = remember { mutableLongStateOf(0L) }
    // One factory is shared by the player; prepare sets each source's headers on it, so later
    // segment requests carry that source's headers.
    val httpFactory = remember { DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true) }
    // The player is built once per screen. The parser factory receives a lambda that turns the
    // millisecond offset into microseconds each time it is called, so later offset changes are
    // seen without rebuilding the player.
    val exo = remember {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpFactory))
                    .setSubtitleParserFactory(OffsetSubtitleParserFactory { subtitleOffsetMs.longValue * 1000L }),
            )
            .build()
    }
    // Keyed on the player, so the returned disposable runs once when the screen leaves
    // composition.
    DisposableEffect(exo) { PlayerReleaseDisposable(exo) }

    val isPlaying = remember { mutableStateOf(false) }
    val buffering = remember { mutableStateOf(true) }
    val showBufferSpinner = remember { mutableStateOf(true) }
    // A plain AtomicBoolean, not Compose state, so the listener can flip it without causing
    // recomposition.
    val holdSeekSpinner = remember { AtomicBoolean(false) }
    val activeProvider = remember { mutableStateOf<String?>(null) }
    // Starts at 16:9 until the listener reports the real video size.
    val videoAspect = remember { mutableFloatStateOf(16f / 9f) }
    val cueLines = remember { mutableStateOf<List<String>>(emptyList()) }
    // These holders are keyed on request and reset for each stream: manifest and imported
    // captions, the selected caption, failed sources, the current source and the parsed timeline.
    val manifestCaptions = remember(request) { mutableStateOf<List<Caption>>(emptyList()) }
    val captionIndex = remember(request) { mutableIntStateOf(-1) }
    val importedCaptions = remember(request) { mutableStateOf<List<Pair<Caption, List<CuesWithTiming>>>>(emptyList()) }
    val failedIds = remember(request) { mutableStateOf<Set<String>>(emptySet()) }
    var current by remember(request) { mutableStateOf<PlaybackSource?>(null) }
    var timeline by remember(request) { mutableStateOf<List<CuesWithTiming>?>(null) }
    // Caption appearance is loaded from prefs once and then changed only through the captions
    // sheet.
    var appearance by remember { mutableStateOf(SubAppearance.fromPrefs(SubtitlePrefs.load())) }

    val controlsVisible = remember { mutableStateOf(true) }
    val activityTick = remember { mutableIntStateOf(0) }
    val exitConfirm = remember { mutableStateOf(false) }
    val importDialogOpen = remember { mutableStateOf(false) }
    val sheet = remember { mutableStateOf<PlayerSheet?>(null) }
    val pausedByEpisodeSheet = remember { mutableStateOf(false) }
    // Read and written by the surface key handler only; this screen just creates and passes it.
    val consumeWakeCenterUp = remember { mutableStateOf(false) }
    val suppressBackUntil = remember { mutableLongStateOf(0L) }
    val scrubFocused = remember { mutableStateOf(false) }
    // -1 means no scrub preview; any value at or above 0 is a preview position in milliseconds
    // that has not been applied yet.
    val scrubPreviewMs = remember { mutableLongStateOf(-1L) }
    // Holds the storyboard bake job started by the load effect, so the scrub disposable can reach
    // it.
    val scrubBakeJob = remember { mutableStateOf<Job?>(null) }
    var storyboard by remember(request) { mutableStateOf<List<ThumbnailStoryboard.Cue>>(emptyList()) }
    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    // Keyed on the item id rather than the request, so the season list survives switching episodes
    // of the same title.
    var seasons by remember(request.item.id) { mutableStateOf<List<SeasonItem>>(emptyList()) }

    val playRequester = remember { FocusRequester() }
    val surfaceRequester = remember { FocusRequester() }

    // captionIndex points into this list: resolved captions first, then imports, then manifest
    // tracks. Adding an import therefore moves every manifest caption one position later.
    val activeCaptions = ready?.captions.orEmpty() + importedCaptions.value.map { it.first } + manifestCaptions.value

    // Sets current and the provider before loading, so failover and the quality sheet know which
    // source is playing.
    fun prepare(source: PlaybackSource, startMs: Long) {
        current = source
        activeProvider.value = source.provider
        // Headers must be set before setMediaItem, because the data source factory hands them to
        // the requests that follow.
        httpFactory.setDefaultRequestProperties(source.headers)
        // HLS is detected from the declared format or from the path without its query:
        // "a/master.m3u8?t=1" counts as HLS.
        val hls = source.format.equals("HLS", true) || source.url.substringBefore('?').endsWith(".m3u8")
        val item = MediaItem.Builder().setUri(source.url).apply { if (hls) setMimeType(MimeTypes.APPLICATION_M3U8) }.build()
        // A negative start such as -1 is clamped to 0.
        exo.setMediaItem(item, startMs.coerceAtLeast(0L))
        exo.prepare()
        exo.playWhenReady = true
    }

    // Example: with sources A and B and failover source C, an error on A tries B, then C, and
    // after C fails the state becomes Failed. The lambda captures ready and current from this
    // composition, and the listener always calls the newest copy through failoverLatest.
    val failover: (String) -> Unit = { reason ->
        val r = ready
        val failedSource = current
        if (r != null && failedSource != null) {
            // The failed set only grows for a request, so a failed source is never picked again
            // even if it appears in both lists.
            val failed = failedIds.value + failedSource.streamId
            failedIds.value = failed
            val next = (r.sources + r.failoverSources).firstOrNull { it.streamId !in failed }
            CrashLogger.logEvent("play_failover", "reason=$reason from=${failedSource.provider} to=${next?.provider.orEmpty()}")
            if (next != null) {
                // Resumes at the later of the current position and the requested start, so an
                // early error does not drop the resume point.
                prepare(next, maxOf(exo.currentPosition, request.startPositionMs))
            } else {
                state = PlaybackState.Failed("Could not start playback.")
            }
        }
    }
    // A request left at the default audio plays the one last chosen for the title (as resolvePlayback does).
    val audioMode = if (request.animeAudio == AnimeAudioSub) AnimeAudioPrefs.load(request.item.id) else request.animeAudio
    // Keyed on request; titles that are not anime keep the empty list, and the Audio button is
    // hidden for them anyway.
    val audioTracks by produceState(emptyList<AnimeAudioTrack>(), request) {
        if (request.item.isAnime) {
            value = CatalogRepository.anivexa.probeAudioTracks(request.item.title, request.item.year, request.season, request.episode, request.item.id.toIntOrNull())
        }
    }
    // Dub asks for "en", which becomes "eng"; sub asks for "ja", which becomes "jpn". Only the
    // preferred audio language changes, not the source.
    val applyAnimeAudio: () -> Unit = {
        val want = audioLanguageKey(if (audioMode == AnimeAudioDub) "en" else "ja")
        exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon().setPreferredAudioLanguage(want).build()
    }

    // Restarted whenever the request changes, which cancels the thumbnail lease and bake jobs of
    // the previous request started inside it.
    LaunchedEffect(request) {
        val resolved = resolvePlaybackOrFail(request)
        state = resolved
        // A Failed or Loading result stays in state and stops here.
        val r = resolved as? PlaybackState.Ready ?: return@LaunchedEffect
        // Falls back to the first source when defaultIndex is out of range; an empty list turns
        // into Failed.
        val first = r.sources.getOrNull(r.defaultIndex) ?: r.sources.firstOrNull()
        if (first == null) {
            state = PlaybackState.Failed("Could not start playback.")
            return@LaunchedEffect
        }
        prepare(first, request.startPositionMs)
        // Runs on IO as a child of this effect, so it stops if the request changes.
        launch(Dispatchers.IO) { leaseScrubThumbs(request) }
        val board = ScrubStoryboardResolver.resolve(r.thumbnailsVtt)
        if (board != null) {
            storyboard = board.cues
            // The bake job is stored so PlayerScrubDisposable can reach it when the player or
            // request goes away.
            scrubBakeJob.value = launch { prepareScrubForBoard(appCtx, board) }
        }
    }
    LaunchedEffect(request.item.id) {
        // Seasons are fetched only for episodes. A failure yields an empty list, which hides the
        // Episodes button and leaves nextEpisode null.
        if (request.isEpisode) seasons = runCatching { CatalogRepository.titleExtras(request.item).seasons }.getOrDefault(emptyList())
    }

    // These holders let the listener, which is remembered across recompositions, read the newest
    // values without being rebuilt for each change.
    val failoverLatest = rememberUpdatedState(failover)
    val timelineOverrideLatest = rememberUpdatedState(timeline != null)
    val sharedManifestLatest = rememberUpdatedState(request.item.isAnime)
    val applyAnimeAudioLatest = rememberUpdatedState(applyAnimeAudio)
    val expectedAudioLatest = rememberUpdatedState(ready?.originalLanguage?.takeIf { it.isNotBlank() }?.let(::audioLanguageKey).orEmpty())
    val readyLatest = rememberUpdatedState(ready)
    // Rebuilt when the player, the request or the caption list changes by equality; the
    // DisposableEffect below then swaps the old listener for the new one.
    val listener = remember(exo, request, activeCaptions) {
        PlayerSurfaceListener(
            holdSeekSpinner = holdSeekSpinner,
            exo = exo,
            request = request,
            isPlayingState = isPlaying,
            bufferingState = buffering,
            showBufferSpinnerState = showBufferSpinner,
            activePlaybackProviderState = activeProvider,
            failoverLatest = failoverLatest,
            videoAspectState = videoAspect,
            timelineOverrideLatest = timelineOverrideLatest,
            cueLinesState = cueLines,
            isAnime = request.item.isAnime,
            sharedManifestLatest = sharedManifestLatest,
            applyAnimeAudioLatest = applyAnimeAudioLatest,
            expectedAudioLangLatest = expectedAudioLatest,
            readyLatestForLang = readyLatest,
            failedIdsLatest = failedIds,
            manifestCaptionsState = manifestCaptions,
            captionIndexState = captionIndex,
            activeCaptions = activeCaptions,
        )
    }
    // Keyed on the listener, so each rebuilt listener is added after the previous effect's
    // disposable has run.
    DisposableEffect(listener) {
        exo.addListener(listener)
        PlayerListenerDisposable(exo, listener)
    }
    // All seasons are flattened in order, so the last episode of a season is followed by the first
    // of the next; a current episode not found gives null.
    val nextEpisode = remember(seasons, request) {
        val all = seasons.flatMap { it.episodes }
        val at = all.indexOfFirst { it.playSeason == request.season && it.playEpisode == request.episode }
        if (at >= 0) all.getOrNull(at + 1) else null
    }
    // Saves progress with a forced write before switching. The -1 start is clamped to 0 if it
    // reaches prepare.
    val playNext = rememberUpdatedState {
        nextEpisode?.let { ep ->
            flushProgress(exo, request, force = true)
            onSwitchStream(request.copy(season = ep.playSeason, episode = ep.playEpisode, episodeTitle = ep.title, startPositionMs = -1L))
        }
        Unit
    }
    // At the end of playback, the next episode plays if there is one; otherwise the exit prompt
    // opens.
    val onEnded = rememberUpdatedState {
        if (nextEpisode != null) playNext.value() else exitConfirm.value = true
    }
    // A separate listener keyed only on the player; it reads onEnded through updated state, so it
    // is never rebuilt when the episode list changes.
    DisposableEffect(exo) {
        val ended = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) onEnded.value()
            }
        }
        exo.addListener(ended)
        PlayerListenerDisposable(exo, ended)
    }
    DisposableEffect(exo, request) { PlayerScrubDisposable(appCtx, scrubBakeJob, exo, request) }
    DisposableEffect(Unit) {
        // The cache clear runs on the application scope because this composition's scope is
        // already cancelled when onDispose runs.
        onDispose { LumenApplication.from(appCtx).appScope.launch { clearPlayerSurfaceCaches(appCtx) } }
    }

    // Sidecar captions: parse the chosen caption, then follow the position with its cue lines.
    LaunchedEffect(captionIndex.intValue, activeCaptions.size) {
        val caption = activeCaptions.getOrNull(captionIndex.intValue)
        // Cleared first so the polling loop stops drawing the previous caption while the new one
        // loads or when captions turn off.
        timeline = null
        // Manifest captions are drawn by the player, so they need no timeline.
        if (caption == null || caption.id.startsWith(ManifestCaptionPrefix)) return@LaunchedEffect
        // An imported caption reuses its parsed timeline. A remote one is fetched, with its type
        // taken from the extension after the query is cut: "subs/e1.vtt?t=1" gives "vtt", and a
        // url with no dot defaults to "srt".
        timeline = importedCaptions.value.firstOrNull { it.first.id == caption.id }?.second
            ?: CueTimelineLookup.fetchAndParseRemoteTimeline(
                CatalogRepository.subHttp,
                caption.url,
                SubtitleImporter.mimeForExtension(caption.url.substringBefore('?').substringAfterLast('.', "srt")),
                caption.headers,
            )
    }
    // Polls every 250 ms until the request changes or the screen leaves; the scrub bar, time text
    // and sidecar lines all read these values.
    LaunchedEffect(request) {
        while (true) {
            positionMs = exo.currentPosition
            durationMs = exo.duration.takeIf { it != C.TIME_UNSET && it > 0L } ?: 0L
            // Only sidecar timelines are looked up here, with the user's offset applied.
            timeline?.let { cueLines.value = CueTimelineLookup.activeLinesAt(it, positionMs, subtitleOffsetMs.longValue) }
            // Progress is saved only while playing, and flushProgress itself limits writes to one
            // every 10 s.
            if (exo.isPlaying) flushProgress(exo, request, force = false)
            delay(250)
        }
    }
    // Focus goes to Play when the controls show; a key that only bumps them leaves focus where it is.
    LaunchedEffect(controlsVisible.value, sheet.value, exitConfirm.value) {
        if (controlsVisible.value) {
            // The 40 ms wait lets the Play button that has just appeared attach its requester
            // before focus is asked for.
            delay(40)
            // Focus is not pulled to Play while a sheet, the exit prompt or the scrub bar holds
            // it.
            if (sheet.value == null && !exitConfirm.value && !scrubFocused.value) runCatching { playRequester.requestFocus() }
        } else {
            // With the controls hidden, focus returns to the surface so its key handler keeps
            // getting remote keys.
            runCatching { surfaceRequester.requestFocus() }
        }
    }
    // Restarted on every tick, so the controls hide 5 s after the last key. They stay up while
    // paused, while a sheet is open or while the exit prompt shows.
    LaunchedEffect(activityTick.intValue, controlsVisible.value, sheet.value, exitConfirm.value) {
        if (controlsVisible.value) {
            delay(ControlsHideMs)
            if (sheet.value == null && !exitConfirm.value && exo.isPlaying) controlsVisible.value = false
        }
    }

    // Rebuilt on each composition, so it always sees whether a sheet is open and the current ready
    // state.
    val keyHandler = PlayerSurfaceKeyHandler(
        sheetOpen = sheet.value != null,
        ready = ready,
        exo = exo,
        consumeWakeCenterUpState = consumeWakeCenterUp,
        controlsVisibleState = controlsVisible,
        exitConfirmState = exitConfirm,
        activityTickState = activityTick,
        suppressBackUntilState = suppressBackUntil,
        importDialogOpenState = importDialogOpen,
        sheetState = sheet,
        pausedByEpisodeSheetState = pausedByEpisodeSheet,
        playRequester = playRequester,
        scrubFocusedState = scrubFocused,
        scrubPreviewMsState = scrubPreviewMs,
    )

    // Preview key events reach the surface handler before any focused child sees them.
    Box(
        modifier.background(Color.Black).onPreviewKeyEvent(keyHandler)
            .focusRequester(surfaceRequester).focusable(),
    ) {
        // The SurfaceView is attached to the player once, in the factory. The aspect ratio fills
        // the height and derives the width from the ratio, which leaves side bars on wide screens.
        AndroidView(
            factory = { ctx -> SurfaceView(ctx).also { exo.setVideoSurfaceView(it) } },
            modifier = Modifier.align(Alignment.Center).fillMaxHeight().aspectRatio(videoAspect.floatValue, matchHeightConstraintsFirst = true),
        )
        // Sidecar lines are drawn here: the text size is appearance.textSp multiplied by the value
        // metrics gives for one design dp, and the bottom padding adds the user's vertical offset
        // to 48 dp.
        if (cueLines.value.isNotEmpty()) {
            Text(
                cueLines.value.joinToString("\n"),
                color = appearance.textColor,
                fontSize = (appearance.textSp * metrics.dp(1).value).sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.align(Alignment.BottomCenter)
                    .padding(bottom = (48 + appearance.verticalOffsetDp).dp)
                    .background(Color.Black.copy(alpha = appearance.bgOpacity))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
        // The spinner shows while loading and, once Ready, only while both buffering and the
        // spinner flag are true; Failed shows its reason instead.
        when (val s = state) {
            PlaybackState.Loading -> LumenSpinner(Modifier.align(Alignment.Center))
            is PlaybackState.Failed -> StatusText(s.reason)
            is PlaybackState.Ready -> if (showBufferSpinner.value && buffering.value) LumenSpinner(Modifier.align(Alignment.Center))
        }
        // The control bar is not drawn while a sheet is open.
        if (controlsVisible.value && sheet.value == null) {
            val hasStoryboard = storyboard.isNotEmpty()
            // A pending scrub preview replaces the live position in the bar, the time text and the
            // thumbnail rail.
            val scrubAt = if (scrubPreviewMs.longValue >= 0L) scrubPreviewMs.longValue else positionMs
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 32.dp, vertical = 20.dp),
            ) {
                // The thumbnail rail appears only while the scrub bar is focused and a storyboard
                // was loaded.
                if (scrubFocused.value && hasStoryboard) {
                    ScrubPreviewRail(
                        cues = storyboard,
                        positionMs = scrubAt,
                        durationMs = durationMs,
                        provider = activeProvider.value,
                        fallbackImageUrl = request.item.backdropUrl,
                    )
                    Spacer(Modifier.height(12.dp))
                }
                Text(request.item.title, color = LumenColors.textPrimary, fontSize = 20.sp, fontFamily = outfitFamily)
                if (request.isEpisode) Text(request.subtitle, color = LumenColors.textSecondary, fontSize = 13.sp, fontFamily = outfitFamily)
                Spacer(Modifier.height(8.dp))
                // With a storyboard, seek keys only move the preview, and confirm seeks to it,
                // clears it and plays; without one, each seek goes straight to the player. Seeking
                // is off until the stream is Ready with a known duration.
                val scrubKeys = ScrubBarKeyHandler(
                    seekEnabled = ready != null && durationMs > 0L,
                    storyboardCues = storyboard,
                    positionMs = scrubAt,
                    durationMs = durationMs,
                    onSeekTo = { target ->
                        if (hasStoryboard) scrubPreviewMs.longValue = target else exo.seekTo(target)
                    },
                    onActivity = { bump(activityTick, controlsVisible) },
                    hasStoryboard = hasStoryboard,
                    onConfirmPlay = {
                        exo.seekTo(scrubPreviewMs.longValue.coerceAtLeast(0L))
                        scrubPreviewMs.longValue = -1L
                        exo.play()
                    },
                    focusedState = scrubFocused,
                )
                Surface(
                    onClick = {},
                    modifier = Modifier.fillMaxWidth().height(12.dp)
                        .onFocusChanged {
                            // Leaving the bar drops an unconfirmed preview without seeking.
                            scrubFocused.value = it.isFocused
                            if (!it.isFocused) scrubPreviewMs.longValue = -1L
                        }
                        .onPreviewKeyEvent(scrubKeys),
                    shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(6.dp)),
                    colors = ClickableSurfaceDefaults.colors(containerColor = Color.White.copy(alpha = 0.25f), focusedContainerColor = Color.White.copy(alpha = 0.45f)),
                ) {
                    // Example: 30 000 ms of 120 000 ms fills a quarter of the bar; an unknown
                    // duration shows an empty bar.
                    val fraction = if (durationMs > 0L) (scrubAt.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
                    Box(Modifier.fillMaxSize()) { Box(Modifier.fillMaxHeight().fillMaxWidth(fraction).background(LumenColors.lime)) }
                }
                Text(
                    "${formatMs(scrubAt)} / ${formatMs(durationMs)}",
                    color = LumenColors.textSecondary, fontSize = 12.sp, fontFamily = outfitFamily,
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The icon and label follow the isPlaying state, while the click reads the
                    // player's live flag, so a tap always toggles the current state.
                    ControlButton(
                        icon = if (isPlaying.value) LumenDrawables.pause else LumenDrawables.play,
                        label = if (isPlaying.value) "Pause" else "Play",
                        modifier = Modifier.focusRequester(playRequester),
                    ) {
                        if (exo.isPlaying) exo.pause() else exo.play()
                        bump(activityTick, controlsVisible)
                    }
                    ControlButton(LumenDrawables.subtitles, "Subtitles") { sheet.value = PlayerSheet.Captions }
                    ControlButton(LumenDrawables.settings, "Quality") { sheet.value = PlayerSheet.Settings }
                    if (request.item.isAnime) ControlButton(LumenDrawables.audioTrack, "Audio") { sheet.value = PlayerSheet.Audio }
                    // Shown only for episodes once seasons have loaded.
                    if (request.isEpisode && seasons.isNotEmpty()) {
                        ControlButton(LumenDrawables.episodes, "Episodes") {
                            // Pauses only if playing and remembers that, so closing the sheet with
                            // BACK resumes playback.
                            if (exo.isPlaying) {
                                exo.pause()
                                pausedByEpisodeSheet.value = true
                            }
                            sheet.value = PlayerSheet.Episodes
                        }
                    }
                    // Shown only when a following episode exists in the flattened season list.
                    if (nextEpisode != null) ControlButton(LumenDrawables.skipNext, "Next episode") { playNext.value() }
                }
            }
        }
        when (sheet.value) {
            // Picking a quality re-prepares that source at the current position and closes the
            // sheet; it does not add anything to the failed set.
            PlayerSheet.Settings -> SheetPanel(metrics) {
                val sources = ready?.sources.orEmpty()
                val entry = remember { FocusRequester() }
                val item = SettingsSheetItem(sources, current?.qualityMenuLabel().orEmpty(), entry, sources, { index ->
                    sources.getOrNull(index)?.let { prepare(it, exo.currentPosition) }
                    sheet.value = null
                }, metrics)
                SheetTitle("Quality", metrics)
                LazyColumn { items(sources.size) { i -> item.invoke(this, i) } }
                // The first row takes focus after 40 ms, once the lazy list has placed it.
                LaunchedEffect(Unit) { delay(40); runCatching { entry.requestFocus() } }
            }
            PlayerSheet.Captions -> SheetPanel(metrics, wide = true) {
                CaptionsSheet(
                    captions = activeCaptions,
                    selectedIndex = captionIndex.intValue,
                    onPick = { idx -> applyCaption(exo, activeCaptions, captionIndex, cueLines, idx) },
                    appearance = appearance,
                    onAppearance = { a ->
                        appearance = a
                        SubtitlePrefs.save(a.toPrefs())
                    },
                    offsetMs = subtitleOffsetMs,
                    onImport = { importDialogOpen.value = true },
                    metrics = metrics,
                )
            }
            // Only the probed tracks are listed; the list stays empty until the probe finishes.
            PlayerSheet.Audio -> SheetPanel(metrics) {
                val tracks = audioTracks
                val entry = remember { FocusRequester() }
                val item = AudioSheetItem(tracks, audioMode, entry, { track ->
                    sheet.value = null
                    // Picking the mode already playing only closes the sheet. A different mode is
                    // saved for the title, progress is flushed, and the stream restarts at the
                    // current position with the new audio.
                    if (track.audioMode != audioMode) {
                        AnimeAudioPrefs.save(request.item.id, track.audioMode, request.animeProvider)
                        flushProgress(exo, request, force = true)
                        onSwitchStream(request.copy(animeAudio = track.audioMode, startPositionMs = exo.currentPosition))
                    }
                }, metrics)
                SheetTitle("Audio", metrics)
                LazyColumn { items(tracks.size) { i -> item(this, i) } }
                LaunchedEffect(Unit) { delay(40); runCatching { entry.requestFocus() } }
            }
            // Picking an episode clears the paused flag because the stream is being replaced, then
            // switches from the start of that episode.
            PlayerSheet.Episodes -> SheetPanel(metrics, wide = true) {
                EpisodeSheet(seasons, request, metrics) { ep ->
                    sheet.value = null
                    pausedByEpisodeSheet.value = false
                    flushProgress(exo, request, force = true)
                    onSwitchStream(request.copy(season = ep.playSeason, episode = ep.playEpisode, episodeTitle = ep.title, startPositionMs = -1L))
                }
            }
            else -> Unit
        }
        // The imported file is listed as a caption with a file URI and its already-parsed
        // timeline.
        if (importDialogOpen.value) {
            SubtitleImportDialog(
                title = request.item.title,
                metrics = metrics,
                onImported = { sub ->
                    val caption = Caption(id = sub.id, language = sub.language, label = sub.label, url = sub.file.toURI().toString())
                    importedCaptions.value = importedCaptions.value + (caption to sub.timeline)
                    val all = ready?.captions.orEmpty() + importedCaptions.value.map { it.first } + manifestCaptions.value
                    applyCaption(exo, all, captionIndex, cueLines, all.indexOfFirst { it.id == caption.id })
                    importDialogOpen.value = false
                    sheet.value = null
                },
            )
        }
        // Leaving always forces a progress write before onBack.
        if (exitConfirm.value) {
            ExitPrompt(
                onExit = {
                    flushProgress(exo, request, force = true)
                    onBack()
                },
                onStay = {
                    exitConfirm.value = false
                    bump(activityTick, controlsVisible)
                },
            )
        }
    }
}

/**
 * Whole seconds only: 61 999 ms shows as 61 s.
 */
private fun formatMs(ms: Long): String = tv.lumen.browse.data.formatClock((ms / 1000L).toInt())

@Composable
private fun StatusText(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = LumenColors.textPrimary, fontSize = 18.sp, fontFamily = outfitFamily)
    }
}

@Composable
private fun ControlButton(icon: Int, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(20.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.White.copy(alpha = 0.12f),
            contentColor = LumenColors.textPrimary,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
    ) {
        Row(Modifier.fillMaxHeight().padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(icon), null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(label, fontSize = 13.sp, fontFamily = outfitFamily)
        }
    }
}

@Composable
private fun SheetPanel(metrics: OnStreamMetrics, wide: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // Sheets sit at the right edge at full height. The wide variant uses the subtitle panel width;
    // the others use one column plus the list insets.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
        Column(
            Modifier.fillMaxHeight()
                .width(if (wide) metrics.panelSubtitle else metrics.columnWidth + metrics.listInsetStart + metrics.listInsetEnd)
                .background(LumenColors.background.copy(alpha = 0.95f))
                .padding(start = metrics.listInsetStart, end = metrics.listInsetEnd, top = metrics.dp(60)),
        ) { content() }
    }
}

@Composable
private fun SheetTitle(text: String, metrics: OnStreamMetrics) {
    Text(text, color = LumenColors.textPrimary, fontSize = metrics.sp(34), fontFamily = outfitFamily)
    Spacer(Modifier.height(metrics.rowGap))
}

/** One row of a player sheet: its label, an optional trailing mark, and a check when selected. */
@Composable
internal fun OnStreamSheetRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    metrics: OnStreamMetrics,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The label takes the space left over and ends in an ellipsis; the trailing content sits
    // before the check mark.
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(metrics.dp(72)),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(metrics.dp(12))),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = LumenColors.textPrimary,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
    ) {
        Row(Modifier.fillMaxSize().padding(horizontal = metrics.dp(20)), verticalAlignment = Alignment.CenterVertically) {
            Text(label, fontSize = metrics.sp(26), fontFamily = outfitFamily, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            trailing?.invoke()
            if (selected) {
                Spacer(Modifier.width(metrics.dp(12)))
                Image(painterResource(LumenDrawables.playerCheck), null, Modifier.size(metrics.dp(28)))
            }
        }
    }
}

/** Captions: the list (with Off and Import), size and colour columns, and the time offset. */
@Composable
private fun ColumnScope.CaptionsSheet(
    captions: List<Caption>,
    selectedIndex: Int,
    onPick: (Int) -> Unit,
    appearance: SubAppearance,
    onAppearance: (SubAppearance) -> Unit,
    offsetMs: MutableLongState,
    onImport: () -> Unit,
    metrics: OnStreamMetrics,
) {
    // The four requesters tie the columns together: they are passed into the caption, size and
    // colour items, so focus can move between the lists and the sync row.
    val entry = remember { FocusRequester() }
    val size = remember { FocusRequester() }
    val color = remember { FocusRequester() }
    val syncFirst = remember { FocusRequester() }
    LaunchedEffect(Unit) { delay(40); runCatching { entry.requestFocus() } }
    SheetTitle("Subtitles", metrics)
    Row(Modifier.weight(1f)) {
        LazyColumn(Modifier.width(metrics.languageColumnWidth)) {
            // Off is the first row and takes focus when the sheet opens; it shows selected for any
            // negative index.
            item { OnStreamSheetRow("Off", selectedIndex < 0, { onPick(-1) }, metrics, Modifier.focusRequester(entry)) }
            // Above the captions: DOWN from the last caption goes to the sync row (CaptionsSheetItem).
            item { OnStreamSheetRow("Import subtitle…", false, onImport, metrics) }
            // Each caption row gets the size column and sync row requesters as focus targets.
            val captionItem = CaptionsSheetItem(captions, selectedIndex, captions, onPick, metrics, size, syncFirst)
            items(captions.size) { i -> captionItem(this, i) }
        }
        Spacer(Modifier.width(metrics.rowGap))
        // The selected size is matched by sp value; a custom size not in the list marks the 100%
        // row.
        val selectedPct = OnStreamFontSizeOptions.firstOrNull { it.second == appearance.textSp }?.first ?: 1f
        val sizes = CaptionSizeItemsContent(OnStreamFontSizeOptions, selectedPct, size, entry, onAppearance, appearance, metrics, color, syncFirst)
        LazyColumn(Modifier.width(metrics.columnWidth)) { items(OnStreamFontSizeOptions.size) { i -> sizes(this, i) } }
        Spacer(Modifier.width(metrics.rowGap))
        val colors = CaptionColorItemsContent(OnStreamSubColorOptions, appearance.textColor, color, onAppearance, appearance, metrics, size, syncFirst)
        LazyColumn(Modifier.width(metrics.columnWidth)) { items(OnStreamSubColorOptions.size) { i -> colors(this, i) } }
    }
    // Each press moves the offset by 500 ms: two Earlier presses give -1000. Reset is marked only
    // while the offset is 0, and the polling loop picks up the new offset within 250 ms.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(metrics.rowGap)) {
        Text("Sync ${CueTimelineLookup.formatOffset(offsetMs.longValue)}", color = LumenColors.textPrimary, fontSize = metrics.sp(24), fontFamily = outfitFamily)
        Box(Modifier.width(metrics.columnWidth)) {
            OnStreamSheetRow("Earlier 0.5s", false, { offsetMs.longValue -= 500L }, metrics, Modifier.focusRequester(syncFirst))
        }
        Box(Modifier.width(metrics.columnWidth)) { OnStreamSheetRow("Later 0.5s", false, { offsetMs.longValue += 500L }, metrics) }
        Box(Modifier.width(metrics.columnWidth)) { OnStreamSheetRow("Reset", offsetMs.longValue == 0L, { offsetMs.longValue = 0L }, metrics) }
    }
}

/** Seasons beside the chosen season's episodes; picking one plays it. */
@Composable
private fun EpisodeSheet(seasons: List<SeasonItem>, request: PlaybackRequest, metrics: OnStreamMetrics, onPick: (EpisodeItem) -> Unit) {
    val scope = rememberCoroutineScope()
    // Opens on the first season that has an episode in the current play season; if none matches,
    // the first season.
    val start = seasons.indexOfFirst { s -> s.episodes.any { it.playSeason == request.season } }.coerceAtLeast(0)
    // Remembered without a key, so moving around the list while the sheet is open keeps the chosen
    // season.
    val selectedSeason = remember { mutableIntStateOf(start) }
    val seasonListState = rememberLazyListState()
    val episodeEntry = remember { FocusRequester() }
    val seasonEntry = remember { FocusRequester() }
    LaunchedEffect(Unit) { delay(40); runCatching { seasonEntry.requestFocus() } }
    SheetTitle("Episodes", metrics)
    Row {
        LazyColumn(Modifier.width(metrics.columnWidth), state = seasonListState) {
            // Only the starting row takes first focus. Each focused row scrolls the list, and the
            // focus properties point toward the episode list's first row.
            itemsIndexed(seasons) { index, season ->
                OnStreamSheetRow(
                    label = "Season ${season.number}",
                    selected = index == selectedSeason.intValue,
                    onClick = remember(index) { EpisodeSheetSelectSeason(index, selectedSeason) },
                    metrics = metrics,
                    modifier = (if (index == start) Modifier.focusRequester(seasonEntry) else Modifier)
                        .onFocusChanged(remember(index) { EpisodeSheetFocusScroll(scope, seasonListState, index) })
                        .focusProperties(remember(season) { EpisodeSheetEntryFocusProperties(season, episodeEntry) }),
                )
            }
        }
        Spacer(Modifier.width(metrics.rowGap))
        // An out-of-range season index shows no episodes.
        val episodes = seasons.getOrNull(selectedSeason.intValue)?.episodes.orEmpty()
        LazyColumn(Modifier.width(metrics.languageColumnWidth + metrics.columnWidth)) {
            // The first episode row holds the requester the season rows move focus to.
            itemsIndexed(episodes) { index, ep ->
                OnStreamSheetRow(
                    label = "E${ep.number} · ${ep.title}",
                    selected = ep.playSeason == request.season && ep.playEpisode == request.episode,
                    onClick = { onPick(ep) },
                    metrics = metrics,
                    modifier = if (index == 0) Modifier.focusRequester(episodeEntry) else Modifier,
                )
            }
        }
    }
}

@Composable
private fun ExitPrompt(onExit: () -> Unit, onStay: () -> Unit) {
    val stay = remember { FocusRequester() }
    // Keep watching takes focus, so an accidental OK press stays in the player.
    LaunchedEffect(Unit) { delay(40); runCatching { stay.requestFocus() } }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Stop watching?", color = LumenColors.textPrimary, fontSize = 22.sp, fontFamily = outfitFamily)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ControlButton(LumenDrawables.play, "Keep watching", Modifier.focusRequester(stay), onStay)
                ControlButton(LumenDrawables.replay, "Exit", onClick = onExit)
            }
        }
    }
}

/** Stops the upload server at once and forgets it. */
internal fun stopServerNow(serverJob: MutableState<Job?>, serverRef: MutableState<SubtitleUploadServer?>) {
    // Both refs are cleared, so a second call does nothing, and the QR tab can start a new server
    // because it checks serverRef for null.
    serverJob.value?.cancel()
    serverJob.value = null
    serverRef.value?.shutdownAsync()
    serverRef.value = null
}

/** Stops the upload server once its reply to the phone has gone out. */
internal fun stopServerAfterResponse(serverJob: MutableState<Job?>, serverRef: MutableState<SubtitleUploadServer?>) {
    serverJob.value?.cancel()
    serverJob.value = null
    // Same clean-up, but the server is given time to finish replying before it shuts down.
    serverRef.value?.shutdownAfterDelay()
    serverRef.value = null
}

/** Imports one entry of an archive; a ready subtitle also stops the upload server. */
internal class SelectEntryAction(
    private val choice: ZipSubtitleChoice,
    private val coroutineScope: CoroutineScope,
    private val importBusy: MutableState<Boolean>,
    private val importError: MutableState<String?>,
    private val onImported: (SubtitleImportResult) -> Unit,
    private val context: android.content.Context,
    private val dialogDisposed: MutableState<Boolean>,
    private val serverJob: MutableState<Job?>,
    private val serverRef: MutableState<SubtitleUploadServer?>,
) : () -> Unit {
    override fun invoke() {
        // The busy flag drops presses made while an import is running.
        if (importBusy.value) return
        importBusy.value = true
        coroutineScope.launch {
            // The archive entry is read on IO.
            val result = withContext(Dispatchers.IO) { importZipChoice(context, choice) }
            importBusy.value = false
            // If the dialog has gone away meanwhile, the result is dropped.
            if (dialogDisposed.value) return@launch
            if (result is SubtitleImportResult.Error) {
                importError.value = result.message
            } else {
                // Only a Ready result stops the upload server; any other result that is not an
                // error still goes to onImported.
                if (result is SubtitleImportResult.Ready) stopServerNow(serverJob, serverRef)
                onImported(result)
            }
        }
    }
}

/** A file-browser row: a type badge, the name, and a detail such as the size. */
@Composable
internal fun SharpExplorerRow(
    title: String,
    extension: String,
    meta: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(44.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(4.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) LumenColors.surfaceRaised else Color.Transparent,
            contentColor = LumenColors.textPrimary,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
    ) {
        Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The type badge has a fixed width so that names line up; the detail keeps its own
            // width and the name ellipsises instead.
            Box(Modifier.width(48.dp)) { Text(extension, fontSize = 11.sp, fontFamily = outfitFamily, maxLines = 1) }
            Text(title, fontSize = 14.sp, fontFamily = outfitFamily, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Text(meta, fontSize = 12.sp, fontFamily = outfitFamily, maxLines = 1)
        }
    }
}

/** Subtitle import: browse local storage, or upload from a phone through the QR code's page. */
@Composable
private fun SubtitleImportDialog(title: String, metrics: OnStreamMetrics, onImported: (ImportedSubtitle) -> Unit) {
    // The tab, folder and archive choices live here; server state is shared with the lifecycle
    // helper and the result handlers through the MutableState holders created below.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(ImportTab.Local) }
    val dialogDisposed = remember { mutableStateOf(false) }
    val serverJob = remember { mutableStateOf<Job?>(null) }
    val serverRef = remember { mutableStateOf<SubtitleUploadServer?>(null) }
    val serverUrl = remember { mutableStateOf<String?>(null) }
    val qrBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    val qrError = remember { mutableStateOf<String?>(null) }
    val localError = remember { mutableStateOf<String?>(null) }
    val importBusy = remember { mutableStateOf(false) }
    val zipArchiveName = remember { mutableStateOf("") }
    val zipChoices = remember { mutableStateOf<List<ZipSubtitleChoice>>(emptyList()) }
    var directory by remember { mutableStateOf<File?>(null) }
    val tabRequester = remember { FocusRequester() }
    val contentEntry = remember { FocusRequester() }
    // Given the disposed flag and the server refs, so the server can be shut down when the dialog
    // leaves composition.
    SubtitleImportLocalServerLifecycle(dialogDisposed, serverJob, serverRef)
    // Errors go to the tab that is current when the result arrives: qrError on the phone tab,
    // localError otherwise.
    val handle: (SubtitleImportResult) -> Unit = { result ->
        handleImportResult(result, onImported, dialogDisposed, serverJob, serverRef, zipArchiveName, zipChoices, localError, if (tab == ImportTab.QrUpload) qrError else localError)
    }

    // Focus starts on the "This device" tab.
    LaunchedEffect(Unit) { delay(40); runCatching { tabRequester.requestFocus() } }
    // An opened folder or an archive's entries replace the focused row, so the first new row takes the focus.
    LaunchedEffect(directory, zipChoices.value) { if (directory != null || zipChoices.value.isNotEmpty()) { delay(40); runCatching { contentEntry.requestFocus() } } }
    // A server starts only when the phone tab is picked and none is published yet, so switching
    // tabs back and forth reuses the running server.
    LaunchedEffect(tab) {
        if (tab != ImportTab.QrUpload || serverRef.value != null) return@LaunchedEffect
        serverJob.value = scope.launch(Dispatchers.IO) {
            // The server's callbacks run on IO, so each result or status error is posted back to
            // Main before any state is changed.
            val started = SubtitleUploadServer.start(
                context,
                title,
                onResult = { result -> scope.launch(Dispatchers.Main) { handle(result) } },
                onStatusError = { msg -> scope.launch(Dispatchers.Main) { reportQrError(msg, dialogDisposed, qrError) } },
            )
            val server = started.getOrNull()
            val qr = server?.let { SubtitleUploadServer.generateQrBitmap(it.second) }
            withContext(Dispatchers.Main) {
                // The address and QR are published only when both the server and the bitmap exist.
                if (server != null && qr != null) {
                    publishServerState(server.first, server.second, qr, dialogDisposed, serverRef, serverUrl, qrBitmap, qrError)
                } else {
                    // If the QR failed, the server that did start is shut down; the error shown is
                    // the start failure or a generic QR message.
                    server?.first?.shutdownSafely()
                    publishServerError(started.exceptionOrNull() ?: IllegalStateException("Unable to draw the QR code."), dialogDisposed, serverRef, serverUrl, qrBitmap, qrError)
                }
            }
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
        // Width is capped at 720 dp even when the subtitle panel is wider.
        Column(Modifier.width(metrics.panelSubtitle.coerceAtMost(720.dp)).fillMaxHeight().padding(vertical = 32.dp)) {
            Text("Import subtitle", color = LumenColors.textPrimary, fontSize = 22.sp, fontFamily = outfitFamily)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                for (t in ImportTab.entries) {
                    Box(Modifier.width(200.dp)) {
                        OnStreamSheetRow(
                            label = if (t == ImportTab.Local) "This device" else "From phone (QR)",
                            selected = tab == t,
                            onClick = { tab = t },
                            metrics = metrics,
                            modifier = if (t == ImportTab.Local) Modifier.focusRequester(tabRequester) else Modifier,
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            (localError.value ?: qrError.value)?.let { Text(it, color = Color(0xFFFF8A80), fontSize = 13.sp, fontFamily = outfitFamily) }
            if (importBusy.value) Text("Importing…", color = LumenColors.textSecondary, fontSize = 13.sp, fontFamily = outfitFamily)
            // Archive entries replace the tab content until a choice is made.
            if (zipChoices.value.isNotEmpty()) {
                Text(zipArchiveName.value, color = LumenColors.textSecondary, fontSize = 13.sp, fontFamily = outfitFamily)
                SubtitleContentEntryPicker(
                    zipChoices.value, contentEntry, scope, context, handle, importBusy, localError, dialogDisposed, serverJob, serverRef,
                )
            } else if (tab == ImportTab.Local) {
                val dir = directory
                // Rows are listed once per folder. With no folder, the storage roots are shown as
                // directory rows with no size.
                val rows: List<StorageEntry> = remember(dir) {
                    if (dir == null) {
                        SubtitleImporter.discoverStorageRoots(context).map { StorageEntry(it.directory, it.label, true, 0L, "") }
                    } else {
                        SubtitleImporter.listDirectory(dir).first
                    }
                }
                LazyColumn {
                    // ".." opens the parent folder; at a root, parentFile is null, which brings
                    // back the list of storage roots.
                    if (dir != null) item { SharpExplorerRow("..", "DIR", dir.path, false, { directory = dir.parentFile }, Modifier.focusRequester(contentEntry)) }
                    itemsIndexed(rows) { _, entry ->
                        SharpExplorerRow(
                            title = entry.name,
                            extension = if (entry.isDirectory) "DIR" else entry.extension.uppercase(Locale.ROOT),
                            meta = if (entry.isDirectory) "" else SubtitleImporter.formatFileSize(entry.sizeBytes),
                            selected = false,
                            onClick = {
                                if (entry.isDirectory) {
                                    directory = entry.file
                                } else if (!importBusy.value) {
                                    importBusy.value = true
                                    scope.launch {
                                        // The file is read on IO, then the flag is cleared and the
                                        // result is handled on the dialog's scope.
                                        val result = withContext(Dispatchers.IO) { importLocalEntry(context, entry) }
                                        importBusy.value = false
                                        handle(result)
                                    }
                                }
                            },
                        )
                    }
                }
            } else {
                qrBitmap.value?.let { Image(it, "QR code", Modifier.size(220.dp)) }
                serverUrl.value?.let { Text(it, color = LumenColors.textPrimary, fontSize = 16.sp, fontFamily = outfitFamily) }
                // The starting notice stays until either an address or an error is published.
                if (serverUrl.value == null && qrError.value == null) {
                    Text("Starting upload server…", color = LumenColors.textSecondary, fontSize = 13.sp, fontFamily = outfitFamily)
                }
            }
        }
    }
}
