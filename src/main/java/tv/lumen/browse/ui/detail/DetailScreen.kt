/*
 * Shows one catalogue title on TV with its backdrop, text, actions, cast row and, for a series, an
 * episodes panel, and turns Play, Resume or a chosen episode into a PlaybackRequest. A
 * LaunchedEffect enriches the item and loads its extras, and those results drive everything drawn
 * below. resumeEntryFor picks the saved progress that still fits the loaded seasons, and
 * playRequestFor and episodeRequest turn it into a request. The episodesOpen and restoreToken
 * states are shared with the key handlers, and a second effect keyed on them moves focus between
 * the Play button and the episodes panel.
 */
package tv.lumen.browse.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.lumen.browse.data.CastMember
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.EpisodeItem
import tv.lumen.browse.data.PlaybackRequest
import tv.lumen.browse.data.SeasonItem
import tv.lumen.browse.data.TitleExtras
import tv.lumen.browse.data.UserLibrary
import tv.lumen.browse.data.isTv
import tv.lumen.browse.ui.components.ImageKind
import tv.lumen.browse.ui.components.RemoteImage
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.outfitFamily

/**
 * Title detail: backdrop, title, meta row, synopsis, Play/Resume and My list actions, the cast
 * row and, for a series, the seasons and episodes panel.
 */
@Composable
fun DetailScreen(
    item: CatalogItem,
    onBack: () -> Unit,
    onOpenSideNav: () -> Unit,
    onPlay: (PlaybackRequest) -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    interceptBack: Boolean = true,
    startWithEpisodes: Boolean = false,
) {
    // Starts as the passed item and is replaced by enrichItem's result; keying on item.id resets
    // it when a different title is shown.
    var detail by remember(item.id) { mutableStateOf(item) }
    // Kept as a State holder rather than a delegate so loadCast can be handed the holder itself
    // and write into it.
    val extras = remember(item.id) { mutableStateOf(TitleExtras()) }
    // Seeded from startWithEpisodes for each title; the same holder is given to both key handlers
    // and to the focus effect.
    val episodesOpen = remember(item.id) { mutableStateOf(startWithEpisodes) }
    // Not keyed on item.id, so it lives across titles; because it is a key of the focus effect,
    // any change to it reruns the focus request.
    val restoreToken = remember { mutableIntStateOf(0) }
    // Read once per title from UserLibrary; afterwards it changes only through the value
    // toggleList returns.
    var onList by remember(item.id) { mutableStateOf(UserLibrary.isOnList(item.id)) }
    val episodesRequester = remember { FocusRequester() }

    // Restarted, with the previous run cancelled, whenever item.id changes; enrichment runs first
    // so loadExtras and loadCast both see the enriched detail.
    LaunchedEffect(item.id) {
        detail = enrichItem(item)
        val loaded = loadExtras(detail)
        // An empty loaded cast does not wipe a cast already held in extras; any non-empty loaded
        // cast replaces it.
        extras.value = loaded.copy(cast = loaded.cast.ifEmpty { extras.value.cast })
        loadCast(detail, extras)
    }
    // The open episodes panel takes the focus; once Back closes it, focus returns to Play.
    LaunchedEffect(item.id, restoreToken.intValue, episodesOpen.value) {
        // The short wait gives the panel or the Play button time to be composed and their
        // requester attached before focus is requested.
        delay(40)
        // runCatching absorbs the exception Compose throws when a FocusRequester is not attached
        // to any node.
        runCatching { (if (episodesOpen.value) episodesRequester else focusRequester).requestFocus() }
    }

    val seasons = extras.value.seasons
    // Recomputed on every recomposition, so it follows the seasons once extras arrive; with no
    // seasons any saved progress is accepted.
    val resume = resumeEntryFor(detail, seasons)
    // restoreToken is not a key because the same remembered holder is always passed in.
    val backHandler = remember(interceptBack, onBack, episodesOpen) { BackKeyHandler(interceptBack, onBack, episodesOpen, restoreToken) }

    // A preview handler on the root sees every key before the focused child does, so Back can be
    // handled ahead of the buttons.
    Box(modifier.background(LumenColors.background).onPreviewKeyEvent(backHandler)) {
        RemoteImage(url = detail.backdropUrl, modifier = Modifier.fillMaxSize(), kind = ImageKind.Backdrop)
        // The gradient runs from the opaque background on the left to transparent on the right,
        // keeping the text readable over the backdrop.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(listOf(LumenColors.background, LumenColors.background.copy(alpha = 0.6f), Color.Transparent)),
            ),
        )
        Column(Modifier.padding(start = 48.dp, top = 56.dp, end = 48.dp).fillMaxSize()) {
            Text(
                detail.title,
                color = LumenColors.textPrimary,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = outfitFamily,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 520.dp),
            )
            Spacer(Modifier.height(12.dp))
            NativeHeroMetaRow(detail, Modifier.widthIn(max = 520.dp))
            Spacer(Modifier.height(12.dp))
            Text(
                detail.synopsis,
                color = LumenColors.textSecondary,
                fontSize = 14.sp,
                fontFamily = outfitFamily,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 480.dp),
            )
            Spacer(Modifier.height(20.dp))
            // Read from extras, so the row appears or grows when the loaders write a cast.
            val cast = extras.value.cast
            val castListState = rememberLazyListState()
            // Reset per title; it records the last active cast slot so focusCast can return there.
            val activeCastIndex = remember(item.id) { mutableIntStateOf(0) }
            // One requester per cast member, rebuilt when the size changes, so indexes from
            // activeCastIndex line up with cast positions.
            val castRequesters = remember(cast.size) { List(cast.size) { FocusRequester() } }
            val castKeys = remember(cast, episodesOpen) {
                CastKeyHandler(episodesOpen, cast, castListState, activeCastIndex, castRequesters)
            }
            // The preview handler sits on the whole action row, so keys pressed on any of its
            // buttons reach CastKeyHandler first.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.onPreviewKeyEvent(castKeys)) {
                // Labelled Resume only when resumeEntryFor found an entry; the request is built at
                // click time from the current detail and seasons.
                DetailButton(
                    label = if (resume != null) "Resume" else "Play",
                    onClick = { onPlay(playRequestFor(detail, seasons, resume)) },
                    modifier = Modifier.focusRequester(focusRequester),
                )
                // Offered only for a series whose seasons have loaded, matching the condition the
                // panel itself needs.
                if (detail.isTv && seasons.isNotEmpty()) {
                    DetailButton(label = "Episodes", onClick = { episodesOpen.value = true })
                }
                DetailButton(
                    label = if (onList) "Remove from My list" else "Add to My list",
                    onClick = { onList = UserLibrary.toggleList(detail) },
                )
            }
            // The heading and row are skipped for an empty cast; focusCast also returns false in
            // that case.
            if (cast.isNotEmpty()) {
                Spacer(Modifier.height(24.dp))
                Text("Cast", color = LumenColors.textPrimary, fontSize = 16.sp, fontFamily = outfitFamily)
                Spacer(Modifier.height(8.dp))
                LazyRow(state = castListState, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The key joins id and position, so a repeated member id stays unique: id 7 at
                    // slots 2 and 5 gives "7:2" and "7:5".
                    items(
                        count = cast.size,
                        key = CastItemKey({ i, m -> "${(m as CastMember).id}:$i" }, cast),
                        contentType = CastItemType(cast),
                        // Called, not passed: a class over a composable function type is not the lambda items() invokes.
                        itemContent = { i ->
                            CastItemContent(
                                cast, castRequesters, activeCastIndex, 88.dp, !episodesOpen.value, cast,
                                onNavigateUp = { runCatching { focusRequester.requestFocus() } },
                            ).invoke(this, i)
                        },
                    )
                }
            }
        }
        // Drawn last in the Box so it covers the column; the non-empty check matters because
        // EpisodesPanel indexes into seasons.
        if (episodesOpen.value && seasons.isNotEmpty()) {
            EpisodesPanel(
                seasons = seasons,
                currentSeason = resume?.season ?: 0,
                currentEpisode = resume?.episode ?: 0,
                firstRequester = episodesRequester,
                onPlayEpisode = { ep -> onPlay(episodeRequest(detail, ep)) },
            )
        }
    }
}

/** The watch entry to resume: the latest episode watched for a series, the title's own for a movie. */
internal fun resumeEntryFor(item: CatalogItem, seasons: List<SeasonItem>) =
    UserLibrary.progressFor(item.id)?.takeIf { entry ->
        !item.isTv || seasons.isEmpty() ||
            seasons.any { s -> s.episodes.any { it.playSeason == entry.season && it.playEpisode == entry.episode } }
    }

/**
 * Play or Resume: a movie resumes at its saved position; a series resumes the episode last watched,
 * or starts at the first episode of the first season.
 */
internal fun playRequestFor(item: CatalogItem, seasons: List<SeasonItem>, resume: tv.lumen.browse.data.WatchEntry?): PlaybackRequest {
    // Movies, and series with no episodes at all, play the item itself; -1L is passed when there
    // is no resume entry.
    if (!item.isTv || seasons.all { it.episodes.isEmpty() }) {
        return PlaybackRequest(item = item, startPositionMs = resume?.positionMs ?: -1L)
    }
    val episode = resume?.let { r ->
        seasons.asSequence().flatMap { it.episodes.asSequence() }
            .firstOrNull { it.playSeason == r.season && it.playEpisode == r.episode }
    } ?: seasons.first { it.episodes.isNotEmpty() }.episodes.first()
    // Going through episodeRequest means the episode's own saved position is used, not
    // resume.positionMs.
    return episodeRequest(item, episode)
}

internal fun episodeRequest(item: CatalogItem, episode: EpisodeItem): PlaybackRequest {
    // Progress is looked up per episode, so an episode never watched starts from -1L even when the
    // series has other progress.
    val saved = UserLibrary.episodeProgressFor(item.id, episode.playSeason, episode.playEpisode)
    return PlaybackRequest(
        item = item,
        season = episode.playSeason,
        episode = episode.playEpisode,
        episodeTitle = episode.title,
        startPositionMs = saved?.positionMs ?: -1L,
    )
}

/** A labelled action button: raised when idle, lime when focused (detail actions, My Board's profile). */
@Composable
internal fun DetailButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The height is fixed at 40dp and only the colours change on focus, so focusing a button does
    // not move the row.
    Surface(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = LumenColors.surfaceRaised,
            contentColor = LumenColors.textPrimary,
            focusedContainerColor = LumenColors.lime,
            focusedContentColor = LumenColors.onLime,
        ),
    ) {
        // fillMaxHeight lets the centred label sit in the middle of the full 40dp button.
        Box(Modifier.fillMaxHeight().padding(horizontal = 20.dp), contentAlignment = Alignment.Center) {
            Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfitFamily)
        }
    }
}

/** One cast member: a round photo over the name. */
@Composable
fun CastAvatarItem(member: CastMember, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The same tone is used focused and unfocused, so the circle's colour does not change on
        // focus.
        Surface(
            onClick = onClick,
            modifier = Modifier.size(64.dp),
            shape = ClickableSurfaceDefaults.shape(CircleShape),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = Color(member.tone),
                focusedContainerColor = Color(member.tone),
            ),
        ) {
            // The member's tone is also passed as the fallback colour.
            RemoteImage(url = member.photoUrl, modifier = Modifier.fillMaxSize(), fallback = Color(member.tone), kind = ImageKind.Poster)
        }
        Spacer(Modifier.height(6.dp))
        Text(member.name, color = LumenColors.textPrimary, fontSize = 12.sp, fontFamily = outfitFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(member.role, color = LumenColors.textMuted, fontSize = 11.sp, fontFamily = outfitFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Moves focus from the action row into the cast row, at the last active slot. */
internal fun focusCast(
    cast: List<CastMember>,
    listState: LazyListState,
    activeIdx: MutableIntState,
    requesters: List<FocusRequester>,
): Boolean {
    // Returning false leaves the key unhandled, so default focus movement still applies.
    if (cast.isEmpty() || requesters.isEmpty()) return false
    // Clamped because the index can outlive a shorter cast: a stored 5 with three requesters
    // becomes 2.
    val idx = activeIdx.intValue.coerceIn(0, requesters.lastIndex)
    // A slot that is not composed has no attached requester; then the key is left unhandled.
    val visible = listState.layoutInfo.visibleItemsInfo.any { it.index == idx }
    if (!visible) return false
    // isSuccess turns a request on a requester that is not attached into false instead of an
    // exception.
    return runCatching { requesters[idx].requestFocus() }.isSuccess
}

/** Seasons on the left, the chosen season's episodes on the right. */
@Composable
private fun EpisodesPanel(
    seasons: List<SeasonItem>,
    currentSeason: Int,
    currentEpisode: Int,
    firstRequester: FocusRequester,
    onPlayEpisode: (EpisodeItem) -> Unit,
) {
    // Starts on the resumed season; when none matches, for example currentSeason 0, indexOfFirst
    // gives -1, which is clamped to 0.
    val start = seasons.indexOfFirst { it.number == currentSeason }.coerceAtLeast(0)
    // Keyed on seasons, so a new season list resets the selection to start.
    val selectedSeason = remember(seasons) { mutableIntStateOf(start) }
    // Set through EpisodeRightKeyHandler and consumed by the effect below.
    val focusFirstEpisode = remember { mutableStateOf(false) }
    // Not keyed, so this value and resumeEpisodeFocus survive season switches; both are handed
    // only to EpisodeItemsIndexedContent.
    val lastEpisodeIndex = remember { mutableIntStateOf(0) }
    val resumeEpisodeFocus = remember { mutableStateOf(false) }
    val seasonRequesters = remember(seasons.size) { List(seasons.size) { FocusRequester() } }
    // Clamped again on read; coerceIn(0, -1) would throw on an empty list, which the caller's
    // isNotEmpty check rules out.
    val season = seasons[selectedSeason.intValue.coerceIn(0, seasons.lastIndex)]
    // Rebuilt per season so there is one requester for each episode of the chosen season.
    val episodeRequesters = remember(season) { List(season.episodes.size) { FocusRequester() } }

    // Keyed on season as well, so a request raised while switching seasons runs against the new
    // season's requesters.
    LaunchedEffect(focusFirstEpisode.value, season) {
        if (!focusFirstEpisode.value) return@LaunchedEffect
        // One short frame lets the new episode rows compose before the first one is asked for
        // focus.
        delay(16)
        runCatching { episodeRequesters.firstOrNull()?.requestFocus() }
        // Cleared after the request: clearing first restarts this effect and cancels the delay.
        focusFirstEpisode.value = false
    }

    Row(
        Modifier.fillMaxSize().background(LumenColors.background.copy(alpha = 0.94f)).padding(start = 48.dp, top = 40.dp, end = 32.dp),
    ) {
        LazyColumn(Modifier.width(160.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            itemsIndexed(seasons) { index, entry ->
                val rightKey = remember(entry, index) { EpisodeRightKeyHandler(entry, index, selectedSeason, focusFirstEpisode) }
                // The chosen season keeps a raised background even while focus is elsewhere.
                val selected = index == selectedSeason.intValue
                Surface(
                    onClick = { selectedSeason.intValue = index },
                    modifier = Modifier.fillMaxWidth().height(40.dp)
                        .focusRequester(seasonRequesters[index])
                        .then(if (index == start) Modifier.focusRequester(firstRequester) else Modifier)
                        .onPreviewKeyEvent(rightKey),
                    shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = if (selected) LumenColors.surfaceRaised else Color.Transparent,
                        contentColor = LumenColors.textPrimary,
                        focusedContainerColor = LumenColors.lime,
                        focusedContentColor = LumenColors.onLime,
                    ),
                ) {
                    Box(Modifier.fillMaxSize().padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
                        Text("Season ${entry.number}", fontSize = 14.sp, fontFamily = outfitFamily)
                    }
                }
            }
        }
        Spacer(Modifier.width(24.dp))
        val episodes = season.episodes
        // Cast to the composable item type so it can be passed directly as itemContent.
        @Suppress("UNCHECKED_CAST")
        val rowContent = EpisodeItemsIndexedContent(
            episodes, currentSeason, currentEpisode, episodeRequesters, season, seasonRequesters,
            selectedSeason, onPlayEpisode, lastEpisodeIndex, resumeEpisodeFocus,
        ) as @Composable LazyItemScope.(Int) -> Unit
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Items are keyed by episode id through IndexedItemKey, so each row keeps its state
            // when the list changes.
            @Suppress("UNCHECKED_CAST")
            items(
                count = episodes.size,
                key = IndexedItemKey({ _, ep: EpisodeItem -> ep.id }, episodes) as (Int) -> Any,
                contentType = IndexedItemContentType(episodes),
                itemContent = rowContent,
            )
        }
    }
}
