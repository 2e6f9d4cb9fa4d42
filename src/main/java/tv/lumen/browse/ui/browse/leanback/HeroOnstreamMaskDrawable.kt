/*
 * Paints a dark wash that is solid at the left and clears toward the right, with a faint darkening
 * along the top and a fade to solid color across the lower part. All three layers are baked into
 * one bitmap each time the bounds change. draw only copies that bitmap, so nothing appears until
 * bounds have been set. Alpha and color filter go through the one paint used for that copy.
 */
package tv.lumen.browse.ui.browse.leanback

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Static hero left-edge wash (onstream mask): opaque on the left, then fades to transparent over the backdrop.
 * The half-resolution bitmap plate is built in [onBoundsChange] and scaled to the bounds when drawn.
 */
class HeroOnstreamMaskDrawable : Drawable() {

  private val bgColor = 0xFF121318.toInt()
  private var cachedBitmap: Bitmap? = null
  private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
  private val srcRect = Rect()
  private val dstRect = RectF()

  override fun onBoundsChange(bounds: Rect) {
    super.onBoundsChange(bounds)
    // The previous plate is recycled before a new one is built, so a resize does not keep two
    // bitmaps alive; draw checks isRecycled for the same reason.
    cachedBitmap?.recycle()
    cachedBitmap = null
    if (bounds.isEmpty) return
    // Bounds of 1920x1080 give a 960x540 plate. The minimum of 1 stops a 1-pixel edge from halving
    // to 0, which createBitmap would reject.
    val w = (bounds.width() / 2).coerceAtLeast(1)
    val h = (bounds.height() / 2).coerceAtLeast(1)
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val hf = h.toFloat()
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // On a 960-wide plate the wash is opaque at x=0, alpha 0xF0 at x≈134, 0x99 at x≈326 and 0x22
    // at x≈595. It is fully transparent from x=816, and CLAMP holds it clear to the right edge.
    paint.shader = LinearGradient(
      0f,
      0f,
      w.toFloat(),
      0f,
      intArrayOf(
        bgColor,
        (0xF0 shl 24) or (bgColor and 0x00FFFFFF),
        (0x99 shl 24) or (bgColor and 0x00FFFFFF),
        (0x22 shl 24) or (bgColor and 0x00FFFFFF),
        bgColor and 0x00FFFFFF,
      ),
      floatArrayOf(0.00f, 0.14f, 0.34f, 0.62f, 0.85f),
      Shader.TileMode.CLAMP,
    )
    val topFade = Paint(Paint.ANTI_ALIAS_FLAG)
    // Alpha 0x55 at the top fades to nothing over the top 18% of the height, about 97 rows of a
    // 540-tall plate.
    topFade.shader = LinearGradient(
      0f,
      0f,
      0f,
      hf * 0.18f,
      intArrayOf((0x55 shl 24) or (bgColor and 0x00FFFFFF), bgColor and 0x00FFFFFF),
      floatArrayOf(0f, 1f),
      Shader.TileMode.CLAMP,
    )
    val bottomFade = Paint(Paint.ANTI_ALIAS_FLAG)
    val fadeTop = hf * 0.68f
    val fadeBottom = hf * 0.79f
    // With h=540 the fade runs from y=367.2 to y=426.6, reaching half alpha near y=394. CLAMP
    // keeps everything below y=426.6 opaque.
    bottomFade.shader = LinearGradient(
      0f,
      fadeTop,
      0f,
      fadeBottom,
      intArrayOf(
        bgColor and 0x00FFFFFF,
        (0x80 shl 24) or (bgColor and 0x00FFFFFF),
        bgColor,
      ),
      floatArrayOf(0f, 0.45f, 1f),
      Shader.TileMode.CLAMP,
    )
    // The layers are drawn in this order, so the top and bottom fades blend over the horizontal
    // wash.
    canvas.drawRect(0f, 0f, w.toFloat(), hf, paint)
    canvas.drawRect(0f, 0f, w.toFloat(), hf, topFade)
    canvas.drawRect(0f, 0f, w.toFloat(), hf, bottomFade)
    cachedBitmap = bmp
    srcRect.set(0, 0, w, h)
    // srcRect covers the whole plate and dstRect the full bounds, so draw scales the plate up by
    // about 2x.
    dstRect.set(bounds)
  }

  override fun draw(canvas: Canvas) {
    if (bounds.isEmpty) return
    val bmp = cachedBitmap ?: return
    if (bmp.isRecycled) return
    canvas.drawBitmap(bmp, srcRect, dstRect, bitmapPaint)
  }

  override fun setAlpha(alpha: Int) {
    bitmapPaint.alpha = alpha
  }

  override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {
    bitmapPaint.colorFilter = colorFilter
  }

  /**
   * The wash has transparent regions, so it cannot report itself as opaque.
   */
  @Suppress("DEPRECATION")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
