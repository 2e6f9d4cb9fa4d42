/*
 * Shows a full-screen update gate that the user cannot leave with back, and switches between a
 * prompt card and a download-progress card based on the `pane` state. `UpdateGate` owns the four
 * pieces of state: pane, percent, download id and error message. "Update now" hands the
 * `MutableState` holders themselves to `runDownload`, so writes made from that coroutine recompose
 * the gate. "Cancel" passes the current id to `UpdateManager.cancelDownload`, then returns to the
 * prompt. `PromptCard` hosts a scrollable changelog whose D-pad handling passes focus to the
 * update button, and `changelogAnnotated` highlights links in it. Each card requests initial focus
 * after a short delay.
 */
package tv.lumen.browse.ui.update

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.lumen.browse.R
import tv.lumen.browse.data.AppUpdateInfo
import tv.lumen.browse.data.UpdateManager
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.outfitFamily

/**
 * Card and button colours shared by both cards; the changelog box and gray button draw over
 * `CardBg`.
 */
private val CardBg = Color(0xFF2B2D37)
private val ChangelogBg = Color(0xFF1B1C23)
private val GrayBtn = Color(0xFF3A3C48)
private val CardShape = RoundedCornerShape(16.dp)
/**
 * `BtnShape` is used for both button shapes and for `FocusStroke`, so the focus border follows the
 * button's own corners.
 */
private val BtnShape = RoundedCornerShape(10.dp)

/**
 * White 2dp outline used as the focused border for both buttons; unfocused buttons use
 * `Border.None`, so this outline is the main focus cue.
 */
private val FocusStroke = Border(
    border = BorderStroke(2.dp, Color.White),
    shape = BtnShape
)

@Composable
fun UpdateGate(info: AppUpdateInfo) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each state is kept as a holder and also read through a delegated var; the holders go to
    // `runDownload` so it can update the same state that this composable reads.
    val paneState = remember { mutableStateOf(UpdatePane.Prompt) }
    var pane by paneState
    val percentState = remember { mutableIntStateOf(0) }
    var percent by percentState
    // -1L means no download id is known yet. runDownload sets the real id, and cancel puts it
    // back to -1L.
    val downloadIdState = remember { mutableStateOf(-1L) }
    var downloadId by downloadIdState
    // `null` means no error; `PromptCard` only shows the message when it is non-null and
    // non-blank.
    val errorState = remember { mutableStateOf<String?>(null) }
    var errorMsg by errorState

    // Swallow back presses so the gate can't be dismissed.
    BackHandler(enabled = true) { }

    // Layers from back to front: theme background, cropped image, translucent dimming box, then
    // the centred card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LumenColors.background)
    ) {
        Image(
            painter = painterResource(R.drawable.background_movies_welcome),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xB3121318))
        )

        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Only the `Prompt` and `Downloading` panes are handled here, and each switch replaces
            // one card with the other, so a card's remembered state and effects restart whenever
            // it comes back.
            when (pane) {
                // The click clears the old error, switches to `Downloading` and resets percent
                // before launching the coroutine, so the progress card appears at once and starts
                // at 0% rather than at a previous attempt's value.
                UpdatePane.Prompt -> PromptCard(
                    info = info,
                    errorMsg = errorMsg,
                    onUpdateNow = {
                        errorMsg = null
                        pane = UpdatePane.Downloading
                        percent = 0
                        scope.launch {
                            // Launched in the gate's own scope, not `PromptCard`'s, so replacing
                            // the prompt card with the downloading card does not cancel it; this
                            // scope is cancelled only when `UpdateGate` leaves composition.
                            runDownload(
                                context = context,
                                info = info,
                                error = errorState,
                                pane = paneState,
                                downloadId = downloadIdState,
                                percent = percentState,
                            )
                        }
                    }
                )

                // Cancel passes whatever id is current, which is -1L if none has been stored yet,
                // then resets the id and error and shows the prompt again.
                UpdatePane.Downloading -> DownloadingCard(
                    percent = percent,
                    onCancel = {
                        UpdateManager.cancelDownload(context, downloadId)
                        downloadId = -1L
                        pane = UpdatePane.Prompt
                        errorMsg = null
                    }
                )
            }
        }
    }
}

/**
 * Prompt card: logo, title, optional version, changelog box, optional error line and the "Update
 * now" button, which gets focus first.
 */
@Composable
private fun PromptCard(
    info: AppUpdateInfo,
    errorMsg: String?,
    onUpdateNow: () -> Unit
) {
    val changelogFocus = remember { FocusRequester() }
    val updateNowFocus = remember { FocusRequester() }
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Drives the changelog border colour; it is updated by `onFocusChanged` on the changelog box.
    var changelogFocused by remember { mutableStateOf(false) }

    // Runs once each time the card enters composition, including after returning from
    // `Downloading`. The 40 ms delay lets the button attach its requester, and `runCatching`
    // absorbs the exception `requestFocus` throws if the requester is still unattached.
    LaunchedEffect(Unit) {
        delay(40)
        runCatching { updateNowFocus.requestFocus() }
    }

    Column(
        modifier = Modifier
            .width(460.dp)
            .background(CardBg, CardShape)
            .padding(horizontal = 36.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.ic_logo_in_app),
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            contentScale = ContentScale.Fit
        )

        Spacer(Modifier.height(12.dp))

        Text(
            text = "New Update Is Available",
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = outfitFamily,
            textAlign = TextAlign.Center,
            maxLines = 2
        )

        // The version line and its spacer are skipped entirely when `versionName` is blank.
        if (info.versionName.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Version ${info.versionName}",
                color = LumenColors.textMuted,
                fontSize = 13.sp,
                fontFamily = outfitFamily
            )
        }

        Spacer(Modifier.height(14.dp))

        val borderColor = if (changelogFocused) {
            Color.White
        } else {
            Color.White.copy(alpha = 0.18f)
        }
        // A blank changelog falls back to a fixed sentence, so the box never renders empty.
        val body = info.changelog.ifBlank { "Bug fixes and improvements." }

        // Modifier order matters: clip precedes background so the fill is rounded; the focus
        // requester and `onFocusChanged` precede `focusable` so they track this box's focus; the
        // padding comes last so the text sits inside the border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(128.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(ChangelogBg)
                .border(2.dp, borderColor, RoundedCornerShape(12.dp))
                .focusRequester(changelogFocus)
                .onFocusChanged { changelogFocused = it.isFocused }
                .focusable()
                // D-pad scrolls the changelog; once at the bottom, focus moves on to the update button.
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Only key-down events reach here; up events return false above, so each press
                    // triggers one action.
                    when (event.key) {
                        Key.DirectionDown, Key.DirectionRight -> {
                            // Within 4 px of the end counts as the bottom. For example, with
                            // maxValue 300, value 296 moves focus to the button while 200 scrolls.
                            // If the text fits, maxValue is 0, so the first press jumps straight
                            // to the button.
                            if (scroll.value >= scroll.maxValue - 4) {
                                runCatching { updateNowFocus.requestFocus() }
                            } else {
                                scope.launch { scrollPromptDown(scroll) }
                            }
                            true
                        }

                        // Up/Left is consumed only while scrolled more than 4 px; at the top it
                        // returns false, leaving the event to normal focus handling.
                        Key.DirectionUp, Key.DirectionLeft -> {
                            if (scroll.value > 4) {
                                scope.launch { scrollPromptUp(scroll) }
                                true
                            } else {
                                false
                            }
                        }

                        // Enter and centre act like Down: they scroll until the end, then hand
                        // focus to the update button.
                        Key.Enter, Key.DirectionCenter -> {
                            if (scroll.value >= scroll.maxValue - 4) {
                                runCatching { updateNowFocus.requestFocus() }
                            } else {
                                scope.launch { scrollPromptDown(scroll) }
                            }
                            true
                        }

                        else -> false
                    }
                }
                .padding(14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The text owns the `verticalScroll` with the same `scroll` state the key handler
            // reads, and the box's fixed 128dp height is what makes longer changelogs scroll.
            Text(
                text = changelogAnnotated(body),
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scroll),
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 15.sp,
                fontFamily = outfitFamily,
                lineHeight = 22.sp
            )
        }

        // `errorMsg` comes from `errorState`, the holder handed to `runDownload`; a new "Update
        // now" press clears it before the next attempt.
        if (!errorMsg.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = errorMsg,
                color = Color(0xFFFF6B6B),
                fontSize = 13.sp,
                fontFamily = outfitFamily,
                textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(18.dp))

        // `updateNowFocus` is the target of both the initial focus effect and the changelog's
        // hand-off at the bottom.
        UpdatePrimaryButton(
            label = "Update now",
            onClick = onUpdateNow,
            modifier = Modifier
                .width(200.dp)
                .focusRequester(updateNowFocus)
        )
    }
}

/**
 * Progress card shown while downloading, with a bar, a numeric percentage and a Cancel button that
 * takes focus.
 */
@Composable
private fun DownloadingCard(
    percent: Int,
    onCancel: () -> Unit
) {
    val cancelFocus = remember { FocusRequester() }

    // Retry a few times until the cancel button is attached and can take focus.
    LaunchedEffect(Unit) {
        // The first try comes after 16 ms and the rest 50 ms apart, so six tries span about 266
        // ms. The loop stops at the first `requestFocus` that does not throw; if all fail, focus
        // is left where it was.
        repeat(6) { attempt ->
            kotlinx.coroutines.delay(if (attempt == 0) 16 else 50)
            if (runCatching { cancelFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }

    Column(
        modifier = Modifier
            .width(460.dp)
            .background(CardBg, CardShape)
            .padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.ic_logo_in_app),
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            contentScale = ContentScale.Fit
        )

        Spacer(Modifier.height(12.dp))

        Text(
            text = "Downloading update",
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = outfitFamily,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(10.dp))

        Text(
            text = "Please do NOT exit the app during this process!",
            color = Color(0xFFFFB020),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = outfitFamily,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.height(20.dp))

        // Percent is clamped before dividing so the fraction stays within 0..1; e.g. 42 becomes
        // 0.42 and 150 becomes 1.0. The animation smooths jumps between updates.
        val animatedProgress by animateFloatAsState(
            targetValue = percent.coerceIn(0, 100) / 100f,
            label = "updateProgress"
        )

        // The dark track spans the full width, and the lime fill inside it takes
        // `animatedProgress` of that width; the 999dp radius gives both fully rounded ends.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .background(Color(0xFF1A1B22), RoundedCornerShape(999.dp))
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(animatedProgress)
                    .height(10.dp)
                    .background(LumenColors.lime, RoundedCornerShape(999.dp))
            )
        }

        Spacer(Modifier.height(10.dp))

        // The label shows the raw percent, not the clamped value used for the bar.
        Text(
            text = "$percent%",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = outfitFamily
        )

        Spacer(Modifier.height(18.dp))

        UpdateGrayButton(
            label = "Cancel",
            onClick = onCancel,
            modifier = Modifier
                .width(160.dp)
                .focusRequester(cancelFocus)
        )
    }
}

// Underlines and tints every http(s) link found in the changelog text.
private fun changelogAnnotated(raw: String): AnnotatedString {
    val urlRegex = Regex("""https?://\S+""")
    var lastEnd = 0
    return buildAnnotatedString {
        urlRegex.findAll(raw).forEach { match ->
            append(raw.substring(lastEnd, match.range.first))
            withStyle(
                SpanStyle(
                    color = LumenColors.lime,
                    textDecoration = TextDecoration.Underline
                )
            ) {
                append(match.value)
            }
            lastEnd = match.range.last + 1
        }
        // Appends the text after the last link, or the whole string when nothing matched.
        append(raw.substring(lastEnd))
    }
}

/**
 * Focused and unfocused colours are identical, so focus shows only as the 1.04 scale and the white
 * `FocusStroke`; the glow is turned off in both states.
 */
@Composable
private fun UpdatePrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        shape =
            ClickableSurfaceDefaults.shape(
                shape = BtnShape,
                focusedShape = BtnShape
            ),
        colors =
            ClickableSurfaceDefaults.colors(
                containerColor = LumenColors.lime,
                contentColor = LumenColors.onLime,
                focusedContainerColor = LumenColors.lime,
                focusedContentColor = LumenColors.onLime
            ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.04f),
        border = ClickableSurfaceDefaults.border(border = Border.None, focusedBorder = FocusStroke),
        glow = ClickableSurfaceDefaults.glow(glow = Glow.None, focusedGlow = Glow.None)
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = label,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = outfitFamily
            )
        }
    }
}

/**
 * Same focus styling as the primary button, with a gray container, white text, a 42dp height and a
 * single-line label.
 */
@Composable
private fun UpdateGrayButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        onClick = onClick,
        modifier = modifier.height(42.dp),
        shape =
            ClickableSurfaceDefaults.shape(
                shape = BtnShape,
                focusedShape = BtnShape
            ),
        colors =
            ClickableSurfaceDefaults.colors(
                containerColor = GrayBtn,
                contentColor = Color.White,
                focusedContainerColor = GrayBtn,
                focusedContentColor = Color.White
            ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.04f),
        border = ClickableSurfaceDefaults.border(border = Border.None, focusedBorder = FocusStroke),
        glow = ClickableSurfaceDefaults.glow(glow = Glow.None, focusedGlow = Glow.None)
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                text = label,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = outfitFamily,
                maxLines = 1
            )
        }
    }
}
