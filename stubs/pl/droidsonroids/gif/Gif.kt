// Stand-in for android-gif-drawable (GifImageView, GifDrawable), whose decoder is native: shows a GIF's first frame, without animation.
package pl.droidsonroids.gif

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

class GifDrawable(res: Resources, id: Int) : Drawable() {
    private val frame: Bitmap? = BitmapFactory.decodeResource(res, id)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    /** How many times the animation should play; 0 means forever. Kept only, as one frame never moves. */
    var loopCount: Int = 0

    var isPlaying: Boolean = frame != null
        private set

    fun stop() {
        isPlaying = false
    }

    override fun draw(canvas: Canvas) {
        val bitmap = frame ?: return
        canvas.drawBitmap(bitmap, null, bounds, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = frame?.width ?: -1

    override fun getIntrinsicHeight(): Int = frame?.height ?: -1
}

/** An ImageView that wraps its android:src in a GifDrawable. */
class GifImageView : ImageView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val srcId = attrs?.getAttributeResourceValue(ANDROID_NS, "src", 0) ?: 0
        if (srcId != 0) setImageDrawable(GifDrawable(resources, srcId))
    }
}
