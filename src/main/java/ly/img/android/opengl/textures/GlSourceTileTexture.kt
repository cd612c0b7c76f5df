package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** Holds the source of the editor, an image or a video, and draws regions of it into other textures. */
class GlSourceTileTexture : GlVideoTexture() {
    private var source: Any? = null
    @Volatile
    private var bitmap: Bitmap? = null
    /**
     * The bitmap last uploaded to imageTexture; compared by identity to skip uploading it again.
     */
    private var uploadedBitmap: Bitmap? = null
    private val imageTexture = object : GlTexture(GLES20.GL_TEXTURE_2D, 1, 1) {}
    /**
     * Program handles by kind; 0 means not made yet.
     */
    private val programs = IntArray(2)

    /** Sets an image source; it is decoded now when [loadNow], else on a background thread. */
    fun setSource(imageSource: ImageSource, loadNow: Boolean) {
        stopVideoAndAudioDecoding()
        releaseSource()
        source = imageSource
        bitmap = null
        if (loadNow) {
            bitmap = imageSource.bitmap
        } else thread(name = "image decoder") {
            val decoded = imageSource.bitmap
            // A newer source may have been set while decoding; only the current source's bitmap is
            // kept.
            if (source === imageSource) {
                bitmap = decoded
                // Called on the decoder thread.
                onUpdate?.invoke()
            }
        }
    }

    override fun setSource(videoSource: VideoSource, playAudio: Boolean) {
        source = videoSource
        bitmap = null
        // Clears hasFrame so frames of the old video don't count for the new one.
        resetFrames()
        super.setSource(videoSource, playAudio)
    }

    fun hasSource() = source != null

    /** Limits the video frames to the range from [start] to [end] in nanoseconds. */
    fun setTimeRange(start: Long, end: Long) {
        minFrameTimeInNanoseconds = start
        maxFrameTimeInNanoseconds = end
    }

    /** Frame by frame mode is driven by requests, so a decoder paused before must run again. */
    override fun startFrameByFrameMode(startAtNanosecond: Long) {
        playVideoAndAudio(startAtNanosecond, true)
        super.startFrameByFrameMode(startAtNanosecond)
    }

    fun setVideoAndAudioFrame(timeInNanoseconds: Long, isPlaying: Boolean) = playVideoAndAudio(timeInNanoseconds, isPlaying)

    /**
     * Draws [region] of the image or of the current video frame into [target]. With [wait] it waits
     * for the source's data; returns false when the data isn't there yet.
     */
    fun loadBufferedTexture(region: MultiRect, target: GlFrameBufferTexture, wait: Boolean): Boolean {
        val matrix = FloatArray(16)
        val texture = when (val source = source) {
            is ImageSource -> {
                // Without wait, an image still decoding makes this return false; with wait, it
                // decodes on the calling thread and keeps the result.
                val bitmap = bitmap ?: (if (wait) source.bitmap?.also { bitmap = it } else null) ?: return false
                imageTexture.bindTexture(GLES20.GL_TEXTURE0)
                if (uploadedBitmap !== bitmap) {
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
                    uploadedBitmap = bitmap
                }
                Matrix.setIdentityM(matrix, 0)
                // Scales region pixels to 0..1 texture coordinates: x = 500 in a 1000 wide bitmap
                // gives 0.5.
                Matrix.scaleM(matrix, 0, 1f / bitmap.width, 1f / bitmap.height, 1f)
                imageTexture
            }
            is VideoSource -> {
                // Binding attaches the texture, which starts the decoder.
                if (!isAttached) bindTexture(GLES20.GL_TEXTURE0)
                // Polls every millisecond, blocking the caller until the decoder delivers a frame.
                while (wait && !hasFrame) Thread.sleep(1)
                if (!hasFrame) return false
                // Region rows count from the top, while the frame's transform counts from the bottom.
                Matrix.multiplyMM(matrix, 0, transformMatrix, 0, floatArrayOf(1f, 0f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 1f), 0)
                // Post-multiplied, so the pixel to 0..1 scale is applied first, then the flip and
                // the frame transform.
                Matrix.scaleM(matrix, 0, 1f / width, 1f / height, 1f)
                this
            }
            else -> return false
        }
        target.bindAsRenderTarget()
        // Kind 1 samples the external texture of the video, kind 0 the 2D image texture.
        val program = program(if (texture === this) 1 else 0)
        GLES20.glUseProgram(program)
        // Bound after bindAsRenderTarget, which binds the target to unit 0 as well.
        texture.bindTexture(GLES20.GL_TEXTURE0)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_image"), 0)
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "u_region"), region.left, region.top, region.width, region.height)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_matrix"), 1, false, matrix, 0)
        val position = GLES20.glGetAttribLocation(program, "a_position")
        GLES20.glEnableVertexAttribArray(position)
        // The unit quad as a triangle strip of four vertices.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        return true
    }

    /** The textured-quad program, for 2D textures (0) or external ones (1), made on first use. */
    private fun program(kind: Int): Int {
        // Made in the current context and deleted in onRelease.
        if (programs[kind] == 0) {
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
            GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADERS[kind]))
            GLES20.glLinkProgram(program)
            programs[kind] = program
        }
        return programs[kind]
    }

    private fun shader(type: Int, code: String) = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, code)
        GLES20.glCompileShader(it)
    }

    override fun onRelease() {
        programs.filter { it != 0 }.forEach { GLES20.glDeleteProgram(it) }
        programs.fill(0)
        super.onRelease()
    }

    companion object {
        /**
         * Unit square corners in strip order: 4 vertices × 2 floats × 4 bytes = 32 bytes.
         */
        private val QUAD = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)).apply { position(0) }

        /**
         * Maps the unit quad to clip space -1..1 and each corner to the matching region corner,
         * then through u_matrix.
         */
        private const val VERTEX_SHADER = "attribute vec2 a_position; uniform vec4 u_region; uniform mat4 u_matrix; varying vec2 v_texCoord;\n" +
            "void main() { gl_Position = vec4(a_position * 2.0 - 1.0, 0.0, 1.0);\n" +
            "v_texCoord = (u_matrix * vec4(u_region.xy + a_position * u_region.zw, 0.0, 1.0)).xy; }"

        /**
         * The extension line comes first, as GLSL requires #extension before any other statement.
         */
        private val FRAGMENT_SHADERS = listOf("" to "sampler2D", "#extension GL_OES_EGL_image_external : require\n" to "samplerExternalOES").map { (extension, sampler) ->
            "${extension}precision mediump float; varying vec2 v_texCoord; uniform $sampler u_image;\n" +
                "void main() { gl_FragColor = texture2D(u_image, v_texCoord); }"
        }
    }
}
