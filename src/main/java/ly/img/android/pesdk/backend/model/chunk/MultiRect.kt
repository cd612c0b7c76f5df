package ly.img.android.pesdk.backend.model.chunk

import android.graphics.PointF

/** A pooled float rectangle. */
data class MultiRect(var left: Float = 0f, var top: Float = 0f, var right: Float = 0f, var bottom: Float = 0f) : Recyclable {
    override var alsoRecyclable: Recyclable? = null

    val width get() = right - left
    val height get() = bottom - top

    /** Resizes the rect so that [pivot] keeps its relative place; a null pivot keeps the top left. */
    fun setSize(width: Float, height: Float, pivot: PointF?) {
        // Rect 0..100 with pivot x 50 gives fx 0.5; width 60 moves left by 20 to 20 and right to
        // 80. A zero width keeps the left edge.
        val fx = if (pivot == null || this.width == 0f) 0f else (pivot.x - left) / this.width
        val fy = if (pivot == null || this.height == 0f) 0f else (pivot.y - top) / this.height
        left += (this.width - width) * fx
        top += (this.height - height) * fy
        right = left + width
        bottom = top + height
    }

    override fun recycle() = Companion.recycle(this)

    companion object : Recycler<MultiRect>(100, { MultiRect() }) {
        // Copies the four edges into a pooled rect.
        fun obtain(other: MultiRect) = obtain().apply {
            left = other.left; top = other.top; right = other.right; bottom = other.bottom
        }
    }
}
