/*
 * A 2D texture with a framebuffer made on first need: changeSize only records the new size, and
 * bindAsRenderTarget allocates texture storage and the framebuffer at that size, then binds them
 * with a matching viewport. readPixels reads the pixels back through the same framebuffer.
 */
package ly.img.android.opengl.textures

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A 2D texture with a framebuffer to render into and read back. */
open class GlFrameBufferTexture(width: Int = 1, height: Int = 1) : GlTexture(GLES20.GL_TEXTURE_2D, width, height) {
    var frameBufferHandle = 0
        private set
    private var allocatedSize = 0 to 0

    fun changeSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /** Makes the framebuffer the render target, sized to the texture. */
    fun bindAsRenderTarget() {
        bindTexture(GLES20.GL_TEXTURE0)
        // Storage is reallocated only when the size differs from the last allocation, so a
        // changeSize takes effect on the next bind, with the texture's contents undefined after
        // it.
        if (allocatedSize != width to height) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null)
            allocatedSize = width to height
        }
        // The framebuffer is made once per texture handle and keeps the texture attached across
        // resizes.
        if (frameBufferHandle == 0) {
            val handles = IntArray(1)
            GLES20.glGenFramebuffers(1, handles, 0)
            frameBufferHandle = handles[0]
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureHandle, 0)
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferHandle)
        GLES20.glViewport(0, 0, width, height)
    }

    /** The RGBA pixels, top row first. */
    fun readPixels(): ByteBuffer {
        val pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
        // Binding first makes sure storage and framebuffer exist at the current size before the
        // read.
        bindAsRenderTarget()
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        // Restores the default framebuffer so later draws don't land in this texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        return pixels
    }

    override fun onRelease() {
        // super.onRelease drops the texture handle, so both resets make the next bind allocate
        // storage and attach a new framebuffer to the new texture.
        if (frameBufferHandle != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(frameBufferHandle), 0)
        frameBufferHandle = 0
        allocatedSize = 0 to 0
        super.onRelease()
    }
}
