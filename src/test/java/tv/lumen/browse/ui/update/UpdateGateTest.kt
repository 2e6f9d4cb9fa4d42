package tv.lumen.browse.ui.update

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDownloadManager
import tv.lumen.browse.data.AppUpdateInfo
import tv.lumen.browse.data.UpdateManager
import tv.lumen.browse.ui.theme.LumenTheme

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", application = android.app.Application::class)
class UpdateGateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val info = AppUpdateInfo(40, "4.0", "https://apphub.example/download/lumen.apk", "Faster start")
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun focused(text: String) =
        compose.onAllNodes(hasText(text) and hasAnyAncestor(isFocused())).fetchSemanticsNodes().isNotEmpty()

    private fun center() = compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }

    private fun startDownload(): ShadowDownloadManager.ShadowRequest {
        activity.setContent { LumenTheme { UpdateGate(info = info) } }
        compose.waitUntil(3_000) { focused("Update now") }
        assertEquals(true, shown("New Update Is Available") && shown("Version 4.0") && shown("Faster start"))
        center()
        compose.waitUntil(5_000) { compose.waitForIdle(); shadowOf(dm).requestCount == 1 }
        val id = (0L..9L).first { shadowOf(dm).getRequest(it) != null }
        val request = shadowOf(shadowOf(dm).getRequest(id))
        assertEquals(info.downloadUrl, request.uri.toString())
        return request
    }

    @Test
    fun updateNowDownloadsThenStartsTheInstallerThroughTheFileProvider() {
        val request = startDownload()
        // The device's download service writes the file, then reports success.
        UpdateManager.apkFile(activity).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(2000))
        request.status = DownloadManager.STATUS_SUCCESSFUL
        var started: Intent? = null
        compose.waitUntil(5_000) {
            compose.waitForIdle()
            (shadowOf(activity).nextStartedActivity ?: shadowOf(activity.application).nextStartedActivity)
                ?.also { started = it } != null
        }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("content", started!!.data!!.scheme)
        assertEquals("tv.lumen.browse.fileprovider", started!!.data!!.authority)
    }

    @Test
    fun aFinishedDownloadWithoutTheFileReturnsToThePromptWithAnError() {
        val request = startDownload()
        request.status = DownloadManager.STATUS_SUCCESSFUL
        compose.waitUntil(5_000) { shown("Download finished, but install could not start") && shown("Update now") }
    }

    @Test
    fun cancelRemovesTheDownloadAndShowsThePromptAgain() {
        startDownload()
        compose.waitUntil(3_000) { focused("Cancel") }
        center()
        compose.waitUntil(5_000) { shadowOf(dm).requestCount == 0 && shown("Update now") }
    }
}
