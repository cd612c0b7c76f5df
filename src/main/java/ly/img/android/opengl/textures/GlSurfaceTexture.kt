package ly.img.android.opengl.textures

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.Matrix
import android.view.Surface

/** An external OES texture that a decoder draws into through [surface]. */
open class GlSurfaceTexture(width: Int, height: Int) : GlTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, width, height) {
    var surfaceTexture: SurfaceTexture? = null
        private set
    @Volatile
    var surface: Surface? = null
        private set
    /** The texture transform of the last frame. */
    val transformMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    @Volatile
    private var isNewFrame = false
    /** True once a frame arrived since the last [resetFrames]. */
    @Volatile
    var hasFrame = false
        private set

    override fun onAttach(handle: Int) {
        super.onAttach(handle)
        // The SurfaceTexture needs the GL handle, so it is made when the texture is first bound.
        surfaceTexture = SurfaceTexture(handle).also { surface = Surface(it) }
    }

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        // Before attach there is no SurfaceTexture, and only the size is kept.
        surfaceTexture?.setDefaultBufferSize(width, height)
    }

    /** Marks a new frame; the next bind on the GL thread takes it into the texture. */
    fun invalidateSurface() {
        // May be called off the GL thread, hence the volatile flags.
        isNewFrame = true
        hasFrame = true
    }

    protected fun resetFrames() {
        hasFrame = false
    }

    override fun bindTexture(slot: Int) {
        super.bindTexture(slot)
        if (isNewFrame) {
            isNewFrame = false
            // updateTexImage must run on the thread whose context owns the texture, so it waits
            // for a bind.
            surfaceTexture?.apply { updateTexImage(); getTransformMatrix(transformMatrix) }
        }
    }

    override fun onRelease() {
        surface?.release()
        surfaceTexture?.release()
        surface = null
        surfaceTexture = null
        super.onRelease()
    }
}
