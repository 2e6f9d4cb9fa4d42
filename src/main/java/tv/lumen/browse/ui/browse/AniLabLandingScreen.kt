/*
 * Shows a full-screen TV landing page for one app, with a back button in the rail column, a column
 * of text and two buttons, and a banner image on the right. Pressing the download button starts a
 * coroutine that calls downloadAndInstallAniLab. That function fetches the package over HTTPS on
 * the IO dispatcher, reports whole percentages through a callback, checks the file with
 * isValidApkFile and then opens the system installer through a FileProvider URI. Three remembered
 * state values are shared by the click handler, the progress callback and the status area under
 * the buttons. The website button uses openExternalUrl and falls back to a status message when no
 * activity can handle the link.
 */
package tv.lumen.browse.ui.browse

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import androidx.compose.ui.res.painterResource
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.lumen.browse.ui.icons.LumenDrawables
import tv.lumen.browse.ui.theme.LumenColors
import tv.lumen.browse.ui.theme.LumenDimens
import tv.lumen.browse.ui.theme.outfitFamily

/**
 * Fixed starting point of every request chain in downloadAndInstallAniLab; redirects are resolved
 * against it.
 */
private const val ANILAB_DOWNLOAD_URL = "https://apphub.example/download/anilab.apk"
private const val ANILAB_WEBSITE_URL = "https://apphub.example"
/**
 * Each download deletes and rewrites this single file in the app-specific Downloads directory, so
 * only one copy is ever kept.
 */
private const val ANILAB_APK_FILE = "anilab-tv.apk"
/**
 * Also the opaque end of the gradient laid over the banner's left edge, so the image fades into
 * the page background.
 */
private val AniLabBg = Color(0xFF0A0A0E)
private val AniLabRed = Color(0xFFE50914)

@Composable
fun AniLabLandingScreen(
    contentActive: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same context serves the download, the FileProvider lookup and both startActivity calls.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val backFocusRequester = remember { FocusRequester() }
    val downloadFocusRequester = remember { FocusRequester() }
    val websiteFocusRequester = remember { FocusRequester() }

    // Blocks a second download launch while one runs, and switches the area under the buttons
    // between the progress bar and the plain status text.
    var isDownloading by remember { mutableStateOf(false) }
    // Holds whole percentages 0..100 from onProgress; while it is 0 the button label stays at
    // "Starting download...".
    var downloadProgress by remember { mutableIntStateOf(0) }
    // A null value shows nothing. It is set on click, on download failure, or when the website
    // link cannot be opened.
    var downloadStatus by remember { mutableStateOf<String?>(null) }

    // Runs again each time contentActive changes and only acts when it turns true. The short delay
    // gives the buttons, whose canFocus depends on contentActive, time to recompose as focusable.
    // runCatching swallows the failure if the requester is not attached yet.
    LaunchedEffect(contentActive) {
        if (!contentActive) return@LaunchedEffect
        delay(24)
        runCatching { downloadFocusRequester.requestFocus() }
    }

    // Converted to pixels once per composition because the layout lambda below works in pixels.
    val railWidthPx = with(LocalDensity.current) { LumenDimens.railWidth.roundToPx() }

    Box(
        modifier = modifier
            .fillMaxSize()
            // Widen by the rail width and shift left so the screen also covers the area under the rail
            .layout { measurable, constraints ->
                val width = constraints.maxWidth + railWidthPx
                // Worked example: if the parent allows 1000 px and the rail is 80 px, the child is
                // measured at exactly 1080 px wide and at the full available height.
                val placeable = measurable.measure(
                    constraints.copy(
                        minWidth = width,
                        maxWidth = width,
                        minHeight = constraints.maxHeight,
                        maxHeight = constraints.maxHeight,
                    ),
                )
                // The parent is still told the original 1000 px. Placing at x = -80 puts the extra
                // 80 px under the rail, and placeRelative mirrors that in right-to-left layouts.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.placeRelative(-railWidthPx, 0)
                }
            }
            .background(AniLabBg),
        contentAlignment = Alignment.TopStart,
    ) {
        // Three columns: a fixed rail-width strip for the back button, then the remaining width
        // split 56/44 between text and banner.
        Row(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .width(LumenDimens.railWidth)
                    .fillMaxHeight()
                    .padding(top = 37.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // The back button is reachable only from the two action buttons, and pressing it
                // calls onBack directly.
                Surface(
                    onClick = onBack,
                    modifier = Modifier
                        .size(30.dp)
                        .focusRequester(backFocusRequester)
                        .focusProperties {
                            // No button on this screen can take focus while contentActive is
                            // false, so focus cannot land here while it is inactive.
                            canFocus = contentActive
                            right = downloadFocusRequester
                            down = downloadFocusRequester
                            // Cancel on left and up keeps focus from leaving the screen through
                            // the back button.
                            left = FocusRequester.Cancel
                            up = FocusRequester.Cancel
                        }
                        .onPreviewKeyEvent { event ->
                            when {
                                // Moves focus by hand as well as through focusProperties.
                                // Returning true consumes the key so the default focus search does
                                // not also run; key-up events fall through.
                                event.type == KeyEventType.KeyDown &&
                                    (event.key == Key.DirectionRight || event.key == Key.DirectionDown) -> {
                                    runCatching { downloadFocusRequester.requestFocus() }
                                    true
                                }
                                else -> false
                            }
                        },
                    shape = ClickableSurfaceDefaults.shape(CircleShape, CircleShape),
                    scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = Color.Transparent,
                        focusedContainerColor = Color.Transparent,
                    ),
                    border = ClickableSurfaceDefaults.border(
                        border = Border.None,
                        focusedBorder = Border(
                            border = BorderStroke(2.dp, LumenColors.lime),
                            shape = CircleShape,
                        ),
                    ),
                    glow = ClickableSurfaceDefaults.glow(
                        glow = Glow.None,
                        focusedGlow = Glow.None,
                    ),
                ) {
                    Text(
                        text = "\u2039",
                        color = Color(0xFF999999),
                        fontSize = 22.sp,
                        lineHeight = 22.sp,
                        fontWeight = FontWeight.Light,
                        fontFamily = outfitFamily,
                        modifier = Modifier.fillMaxSize(),
                        textAlign = TextAlign.Center,
                    )
                }
            }

            Column(
                modifier = Modifier
                    .weight(0.56f)
                    .fillMaxHeight()
                    .padding(
                        start = 0.dp,
                        top = 28.dp,
                        end = 28.dp,
                        bottom = 20.dp,
                    ),
            ) {
                // Cropped into a 48 dp square with rounded corners, whatever the aspect ratio of
                // the source image.
                Image(
                    painter = painterResource(LumenDrawables.boardAniLab),
                    contentDescription = "AniLab",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(12.dp)),
                )

                Spacer(Modifier.height(14.dp))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "AniLab",
                        color = Color.White,
                        fontSize = 26.sp,
                        fontFamily = outfitFamily,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.width(12.dp))
                    Box(
                        modifier = Modifier
                            .width(1.5.dp)
                            .height(22.dp)
                            .background(Color(0x55FFFFFF)),
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = "Revived",
                        color = AniLabRed,
                        fontSize = 26.sp,
                        fontFamily = outfitFamily,
                        fontWeight = FontWeight.Bold,
                    )
                }

                Spacer(Modifier.height(4.dp))

                Text(
                    text = "Watch any anime on your TV for free in HD.",
                    color = Color(0xFFD6DAE4),
                    fontSize = 15.sp,
                    fontFamily = outfitFamily,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                )

                Spacer(Modifier.height(14.dp))

                // 300 dp wide at 16:9 gives a box about 168.75 dp tall. Fit keeps the whole
                // preview visible and letterboxes it on the dark fill.
                Box(
                    modifier = Modifier
                        .width(300.dp)
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(10.dp))
                        .background(Color(0xFF12131A)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Image(
                        painter = painterResource(LumenDrawables.aniLabPreview),
                        contentDescription = "AniLab TV Preview",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize(),
                    )
                }

                Spacer(Modifier.height(14.dp))

                // A click during a running download returns at once. Otherwise it resets progress,
                // sets the status text and launches the download in the composition's scope, which
                // is cancelled when this screen leaves composition.
                Surface(
                    onClick = {
                        if (isDownloading) return@Surface
                        isDownloading = true
                        downloadProgress = 0
                        downloadStatus = "Starting download..."
                        scope.launch {
                            // onProgress writes Compose state. downloadAndInstallAniLab calls it
                            // on the main dispatcher, so the write happens on the UI thread.
                            val success = downloadAndInstallAniLab(
                                context = context,
                                onProgress = { progress ->
                                    downloadProgress = progress
                                },
                            )
                            // Success clears the message and failure shows one. isDownloading is
                            // reset in both cases, which hides the progress bar and re-enables the
                            // button.
                            downloadStatus = if (success) null else "Download failed"
                            isDownloading = false
                        }
                    },
                    modifier = Modifier
                        .width(300.dp)
                        .height(40.dp)
                        .focusRequester(downloadFocusRequester)
                        .focusProperties {
                            // Up and left from download both go to the back button, and down goes
                            // to the website button; right is cancelled so focus stays in this
                            // column.
                            canFocus = contentActive
                            left = backFocusRequester
                            up = backFocusRequester
                            down = websiteFocusRequester
                            right = FocusRequester.Cancel
                        }
                        .onPreviewKeyEvent { event ->
                            when {
                                // Only key-down events are acted on; key-up and other events are
                                // passed on unconsumed.
                                event.type != KeyEventType.KeyDown -> false
                                event.key == Key.DirectionLeft || event.key == Key.DirectionUp -> {
                                    runCatching { backFocusRequester.requestFocus() }
                                    true
                                }
                                event.key == Key.DirectionDown -> {
                                    runCatching { websiteFocusRequester.requestFocus() }
                                    true
                                }
                                else -> false
                            }
                        },
                    shape = ClickableSurfaceDefaults.shape(
                        shape = RoundedCornerShape(10.dp),
                        focusedShape = RoundedCornerShape(10.dp),
                    ),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = AniLabRed,
                        contentColor = Color.White,
                        focusedContainerColor = AniLabRed,
                        focusedContentColor = Color.White,
                    ),
                    scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
                    border = ClickableSurfaceDefaults.border(
                        border = Border.None,
                        focusedBorder = Border(
                            border = BorderStroke(2.dp, Color.White),
                            shape = RoundedCornerShape(10.dp),
                        ),
                    ),
                    glow = ClickableSurfaceDefaults.glow(
                        glow = Glow.None,
                        focusedGlow = Glow.None,
                    ),
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label follows the shared state. For example, progress 0 while
                        // downloading gives "Starting download...", 37 gives "Downloading...", and
                        // any value once finished gives "Download".
                        Text(
                            text = when {
                                isDownloading && downloadProgress > 0 -> "Downloading..."
                                isDownloading -> "Starting download..."
                                else -> "Download"
                            },
                            color = Color.White,
                            fontSize = 14.sp,
                            fontFamily = outfitFamily,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                Spacer(Modifier.height(10.dp))

                // A failed open only sets a status message, and that message is also shown next to
                // the percentage if a download is running.
                Surface(
                    onClick = {
                        val opened = openExternalUrl(context, ANILAB_WEBSITE_URL)
                        if (!opened) {
                            // Reached when startActivity throws, for example when no app on the
                            // device can view a link.
                            downloadStatus = "Visit apphub.example on your phone or PC"
                        }
                    },
                    modifier = Modifier
                        .width(300.dp)
                        .height(40.dp)
                        .focusRequester(websiteFocusRequester)
                        .focusProperties {
                            // Down and right are cancelled, so this button is the bottom edge of
                            // the focus path; up returns to download and left to back.
                            canFocus = contentActive
                            left = backFocusRequester
                            up = downloadFocusRequester
                            right = FocusRequester.Cancel
                            down = FocusRequester.Cancel
                        }
                        .onPreviewKeyEvent { event ->
                            when {
                                // Same key handling as the download button, except that there is
                                // no target below this button.
                                event.type != KeyEventType.KeyDown -> false
                                event.key == Key.DirectionUp -> {
                                    runCatching { downloadFocusRequester.requestFocus() }
                                    true
                                }
                                event.key == Key.DirectionLeft -> {
                                    runCatching { backFocusRequester.requestFocus() }
                                    true
                                }
                                else -> false
                            }
                        },
                    shape = ClickableSurfaceDefaults.shape(
                        shape = RoundedCornerShape(10.dp),
                        focusedShape = RoundedCornerShape(10.dp),
                    ),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = Color.White,
                        contentColor = Color(0xFF111216),
                        focusedContainerColor = Color.White,
                        focusedContentColor = Color(0xFF111216),
                    ),
                    scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
                    border = ClickableSurfaceDefaults.border(
                        border = Border.None,
                        focusedBorder = Border(
                            border = BorderStroke(2.dp, AniLabRed),
                            shape = RoundedCornerShape(10.dp),
                        ),
                    ),
                    glow = ClickableSurfaceDefaults.glow(
                        glow = Glow.None,
                        focusedGlow = Glow.None,
                    ),
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "\uD83C\uDF10  Visit Website",
                            fontSize = 14.sp,
                            fontFamily = outfitFamily,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                // The progress bar and percentage appear only while a download runs; afterwards
                // any non-blank status message is shown alone.
                if (isDownloading) {
                    Spacer(Modifier.height(16.dp))
                    Column(modifier = Modifier.width(300.dp)) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(Color(0xFF262832)),
                        ) {
                            // The fill width comes from the clamped percentage. For example, 37
                            // gives 0.37 of 300 dp, about 111 dp; values outside 0..100 cannot
                            // overflow the track.
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(downloadProgress.coerceIn(0, 100) / 100f)
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(AniLabRed),
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            // For the whole run this shows the text set on click, since only the
                            // end of the coroutine or the website button changes downloadStatus.
                            // "Downloading..." appears only if the value is null.
                            Text(
                                text = downloadStatus ?: "Downloading...",
                                color = Color(0xFFB4B8C4),
                                fontSize = 12.sp,
                                fontFamily = outfitFamily,
                                fontWeight = FontWeight.Normal,
                            )
                            // Shows the raw state value. It stays at 0% while the server sends no
                            // content length, until the final 100 arrives.
                            Text(
                                text = "${downloadProgress}%",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontFamily = outfitFamily,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                } else {
                    // A blank or null status draws nothing, including the spacer, so a successful
                    // download leaves no gap.
                    downloadStatus?.takeIf { it.isNotBlank() }?.let { status ->
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = status,
                            color = Color(0xFFB4B8C4),
                            fontSize = 12.sp,
                            fontFamily = outfitFamily,
                            fontWeight = FontWeight.Normal,
                        )
                    }
                }
            }

            // The banner is aligned to the right edge. The 72 dp gradient over its left side goes
            // from the page colour to transparent, softening the seam with the text column.
            Box(
                modifier = Modifier
                    .weight(0.44f)
                    .fillMaxHeight(),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Image(
                    painter = painterResource(LumenDrawables.aniLabBanner),
                    contentDescription = "AniLab Banner",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                    alignment = Alignment.CenterEnd,
                )
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(72.dp)
                        .align(Alignment.CenterStart)
                        .background(
                            Brush.horizontalGradient(
                                colors = listOf(AniLabBg, Color.Transparent),
                            ),
                        ),
                )
            }
        }
    }
}

/**
 * Returns false instead of throwing when no activity can take the intent. NEW_TASK is added so the
 * call also works when the context is not an Activity.
 */
private fun openExternalUrl(context: Context, url: String): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return runCatching {
        context.startActivity(intent)
    }.isSuccess
}

/**
 * Returns true only when the file was downloaded, passed isValidApkFile and the installer activity
 * was started; any exception along the way ends as false. True means the installer screen opened,
 * not that installation finished.
 */
internal suspend fun downloadAndInstallAniLab(
    context: Context,
    onProgress: (Int) -> Unit,
): Boolean {
    // This is an app-specific external directory, so the installer can only reach the file through
    // the FileProvider URI built below.
    val targetFile = File(
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
        ANILAB_APK_FILE,
    )

    // All network and file work runs on the IO dispatcher. getOrDefault turns any thrown
    // exception, such as a timeout or a malformed Location header, into false.
    val downloaded = withContext(Dispatchers.IO) {
        runCatching {
            // Removes any earlier copy before the new request is sent.
            if (targetFile.exists()) {
                targetFile.delete()
            }

            var connectionUrl: URL = URL(ANILAB_DOWNLOAD_URL)
            var connection: HttpURLConnection? = null
            var redirects = 0

            // Redirects are followed by hand, at most six times
            while (redirects < 6) {
                // Each hop opens a new connection with a 15 s connect timeout and a 30 s read
                // timeout.
                val current = (connectionUrl.openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = true
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    setRequestProperty("User-Agent", "LumenTV/1.0")
                }

                // Reading responseCode sends the request. Any code outside 300..399, errors
                // included, ends the loop and is checked after it.
                when (current.responseCode) {
                    in 300..399 -> {
                        // A missing or blank Location header ends the attempt with false.
                        val location = current.getHeaderField("Location")
                        current.disconnect()
                        if (location.isNullOrBlank()) return@runCatching false
                        // A relative Location resolves against the current URL. For example,
                        // "/files/app.apk" keeps the same scheme and host.
                        val nextUrl = URL(connectionUrl, location)
                        // A redirect to any scheme other than https makes the whole download fail.
                        if (!nextUrl.protocol.equals("https", ignoreCase = true)) return@runCatching false
                        connectionUrl = nextUrl
                        redirects += 1
                    }
                    else -> {
                        connection = current
                        break
                    }
                }
            }

            // Stays null when six redirects are used up without a final answer, so that case
            // returns false.
            val conn = connection ?: return@runCatching false
            try {
                // Only 2xx responses are accepted.
                if (conn.responseCode !in 200..299) return@runCatching false
                // A 200 response that carries an HTML page is refused. A missing content type
                // becomes an empty string and passes this check.
                val contentType = conn.contentType.orEmpty().lowercase()
                if (contentType.contains("text/html")) return@runCatching false

                // The value is -1 when the server sends no length. In that case no intermediate
                // progress is reported, only the final 100.
                val totalBytes = conn.contentLengthLong
                var downloadedBytes = 0L
                var lastProgress = -1

                conn.inputStream.use { input ->
                    FileOutputStream(targetFile).use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read <= 0) break
                            output.write(buffer, 0, read)
                            downloadedBytes += read

                            if (totalBytes > 0L) {
                                // Multiplying before dividing keeps integer precision. For
                                // example, 4,500,000 of 12,000,000 bytes gives 450,000,000 /
                                // 12,000,000 = 37.
                                val progress = ((downloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
                                // Reports at most once per whole percent, so the main thread is
                                // called about a hundred times rather than once per 16 KB buffer.
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    withContext(Dispatchers.Main.immediate) { onProgress(progress) }
                                }
                            }
                        }
                    }
                }

                // Runs after both streams are closed, so the size and header check see the
                // complete file. A rejected file is deleted.
                if (!isValidApkFile(targetFile)) {
                    if (targetFile.exists()) targetFile.delete()
                    return@runCatching false
                }

                // Ensures the bar ends at 100 even when the length was unknown and no earlier
                // progress was sent.
                withContext(Dispatchers.Main.immediate) { onProgress(100) }
                true
            } finally {
                // Runs on every exit from the try, including the early returns, so the final
                // connection is always released.
                conn.disconnect()
            }
        }.getOrDefault(false)
    }

    if (!downloaded) return false

    // Building the intent and starting the installer happen on the main dispatcher.
    return withContext(Dispatchers.Main.immediate) {
        // The authority string must match a FileProvider declared for this package whose paths
        // include the Downloads directory; if not, this call throws and the exception is not
        // caught here.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            targetFile,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the content URI, which it could not open otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // A missing handler or a refused start gives false instead of an exception.
        runCatching { context.startActivity(intent) }.isSuccess
    }
}

/**
 * Accepts a file only if it is at least 100,000 bytes and starts with the bytes 'P' 'K', the ZIP
 * signature that every APK carries. A short or empty file fails because read() returns -1, and I/O
 * errors give false.
 */
private fun isValidApkFile(file: File): Boolean {
    if (!file.exists() || file.length() < 100_000L) return false
    return runCatching {
        FileInputStream(file).use { input ->
            val first = input.read()
            val second = input.read()
            first == 'P'.code && second == 'K'.code
        }
    }.getOrDefault(false)
}
