// Stands in for apphub.example, where the APKs are published (the AniLab download and the self-update's
// downloadUrl): every /download/NAME.apk is a zip-shaped file made at serve time, an AndroidManifest.xml
// entry and a classes.dex of 128 KiB of bytes drawn from the name, so it is the same on each request.
package tv.lumen.browse.standin

import java.io.ByteArrayOutputStream
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object AppHubHost {
    fun serve(req: StandInRequest): StandInResponse {
        val name = req.path.removePrefix("/download/")
        if (name == req.path || !name.endsWith(".apk")) return StandInResponse.notFound()
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("<manifest package=\"${name.removeSuffix(".apk")}\"/>".toByteArray())
            zip.putNextEntry(ZipEntry("classes.dex"))
            zip.write(ByteArray(128 * 1024).also { Random(name.hashCode().toLong()).nextBytes(it) })
        }
        return StandInResponse(200, bytes.toByteArray(), "application/vnd.android.package-archive")
    }
}
