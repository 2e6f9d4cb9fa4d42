// Stands in for the image hosts: the wsrv.nl proxy (https://wsrv.nl/?url=...&w=&h=), image.tmdb.org and
// metahub; every image is a plain placeholder PNG of the asked size, its colour taken from the image's URL.
package tv.lumen.browse.standin

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

object ImageHost {
    fun serve(req: StandInRequest): StandInResponse {
        val source = req.query["url"] ?: req.url
        val wide = Regex("background|backdrop|still|/b\\d|/s\\d|w780").containsMatchIn(source)
        val w = (req.query["w"]?.toIntOrNull() ?: Regex("/w(\\d+)/").find(source)?.groupValues?.get(1)?.toIntOrNull() ?: 300).coerceIn(8, 1280)
        val h = (req.query["h"]?.toIntOrNull() ?: if (wide) w * 9 / 16 else w * 3 / 2).coerceIn(8, 1280)
        // A dim colour from the source URL, so that posters tell apart.
        val hash = source.hashCode()
        return StandInResponse(200, png(w, h, 0x30 + (hash and 0x7f), 0x30 + (hash shr 8 and 0x7f), 0x30 + (hash shr 16 and 0x7f)), "image/png")
    }

    fun png(w: Int, h: Int, r: Int, g: Int, b: Int): ByteArray {
        val row = ByteArray(1 + w * 3)
        for (x in 0 until w) { row[1 + 3 * x] = r.toByte(); row[2 + 3 * x] = g.toByte(); row[3 + 3 * x] = b.toByte() }
        val pixels = ByteArrayOutputStream().also { bytes -> DeflaterOutputStream(bytes).use { z -> repeat(h) { z.write(row) } } }.toByteArray()
        val out = ByteArrayOutputStream().apply { write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        val data = DataOutputStream(out)
        fun chunk(type: String, body: ByteArray) {
            val typed = type.toByteArray() + body
            data.writeInt(body.size); data.write(typed); data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", pixels)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
