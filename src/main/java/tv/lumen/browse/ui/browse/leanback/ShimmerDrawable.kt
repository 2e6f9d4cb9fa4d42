/*
 * Paints a translucent base rectangle, then a white gradient band whose shader is shifted by an
 * animated offset, so a highlight sweeps left to right. onBoundsChange rebuilds the gradient for
 * the new width and restarts a running animation so the sweep range matches. start drives offset
 * from the negative width to twice the width, redrawing on every frame; stop cancels and drops the
 * animator.
 */
package tv.lumen.browse.ui.browse.leanback

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator

/**
 * Drawable-level shimmer: a translucent base with a highlight gradient sweeping horizontally
 * across the bounds, 1100ms linear, repeating forever.
 */
internal class ShimmerDrawable : Drawable(), Animatable {

    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x1FFFFFFF }
    private val shimmerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shaderMatrix = Matrix()
    private var baseShader: LinearGradient? = null
    private var animator: ValueAnimator? = null
    private var offset = 0f

    override fun draw(canvas: Canvas) {
        // Empty bounds draw nothing, not even the base.
        if (bounds.isEmpty) return
        canvas.drawRect(bounds, basePaint)
        // Without a gradient only the base is drawn.
        val shader = baseShader ?: return
        // The band spans offset minus width up to offset. With width 200, offset runs from -200 to
        // 400, so the band moves from fully off the left edge (-400 to -200) to fully past the
        // right edge (200 to 400).
        shaderMatrix.setTranslate(offset, 0f)
        shader.setLocalMatrix(shaderMatrix)
        canvas.drawRect(bounds, shimmerPaint)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        if (bounds.isEmpty) {
            baseShader = null
            shimmerPaint.shader = null
        } else {
            val width = bounds.width().toFloat().coerceAtLeast(1f)
            val height = bounds.height().toFloat().coerceAtLeast(1f)
            // Three soft stops (transparent / faint highlight / transparent) give the sweep body.
            baseShader = LinearGradient(
                -width, 0f, 0f, 0f,
                intArrayOf(0x00FFFFFF, 0x59FFFFFF, 0x00FFFFFF),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP,
            )
            shimmerPaint.shader = baseShader
        }
        // The animator's range was computed from the old width, so a running sweep is rebuilt.
        if (isRunning) {
            stop()
            start()
        }
    }

    /**
     * Only the base paint takes the alpha; the highlight keeps its own.
     */
    override fun setAlpha(alpha: Int) {
        basePaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        basePaint.colorFilter = colorFilter
        shimmerPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun start() {
        // Calling start while already running keeps the current animation.
        if (animator?.isRunning == true) return
        val width = bounds.width().toFloat().coerceAtLeast(1f)
        animator = ValueAnimator.ofFloat(-width, width * 2f).apply {
            duration = 1100
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                offset = it.animatedValue as Float
                invalidateSelf()
            }
        }.also { it.start() }
    }

    override fun stop() {
        animator?.cancel()
        animator = null
    }

    override fun isRunning(): Boolean = animator?.isRunning == true
}
