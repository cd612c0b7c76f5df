package ly.img.android.opengl.textures

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject

/** A GL texture of [textureTarget]; its handle is made on first use in a GL context. */
abstract class GlTexture(val textureTarget: Int, width: Int, height: Int) : GlObject() {
    var width = width
        protected set
    var height = height
        protected set
    var textureHandle = 0
        private set
    /**
     * Handle 0 means no texture yet; glGenTextures never hands out 0.
     */
    val isAttached get() = textureHandle != 0
    private var filter = GLES20.GL_LINEAR

    open fun onAttach(handle: Int) {
        textureHandle = handle
        GLES20.glBindTexture(textureTarget, handle)
        applyFilter()
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /** Sets the min and mag filter, e.g. GL_LINEAR or GL_NEAREST. */
    fun setBehave(filter: Int) {
        this.filter = filter
        // Rebinding applies the filter now and leaves this texture bound to unit 0; before attach
        // it is applied on the first bind.
        if (isAttached) bindTexture(GLES20.GL_TEXTURE0)
    }

    private fun applyFilter() {
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, filter)
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, filter)
    }

    /** Binds the texture to [slot], making it first if needed. */
    open fun bindTexture(slot: Int) {
        GLES20.glActiveTexture(slot)
        if (!isAttached) {
            val handles = IntArray(1)
            GLES20.glGenTextures(1, handles, 0)
            onAttach(handles[0])
        }
        GLES20.glBindTexture(textureTarget, textureHandle)
        // Applied on every bind, so a filter set before attach takes effect.
        applyFilter()
    }

    override fun onRelease() {
        if (isAttached) GLES20.glDeleteTextures(1, intArrayOf(textureHandle), 0)
        // A later bind makes a new texture.
        textureHandle = 0
    }
}
