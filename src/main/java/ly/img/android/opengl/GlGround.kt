package ly.img.android.opengl

import android.content.Context
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator

/** The live preview display: shows the loaded source and runs exports on its GL thread. */
class GlGround(context: Context, private val stateHandler: StateHandler) : GLSurfaceView(context), GLSurfaceView.Renderer {
    private val showState = stateHandler[EditorShowState::class]
    private var previewOperator: RoxOperator? = null

    init {
        setEGLContextClientVersion(3)
        setRenderer(this)
        // Frames are drawn only on requestRender, which the preview operator's onDirty triggers.
        renderMode = RENDERMODE_WHEN_DIRTY
        showState.currentPreviewDisplay = this
        // Loads the source info unless it is already ready.
        stateHandler[LoadState::class].apply { if (!isSourceInfoReady) loadSourceInfo() }
    }

    /** Called for each new GL context; the operator of the lost one stops and leaves the state handler. */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        previewOperator?.onRelease()
        previewOperator = RoxOperator(stateHandler, false).apply {
            setExportOperations(RoxLoadOperation::class.java)
            // requestRender may be called from any thread, so onDirty need not run on the GL
            // thread.
            onDirty = { requestRender() }
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // The preview area spans the whole surface.
        showState.setPreviewSize(0, 0, width, height)
    }

    /** Renders the preview and shows it centred in the preview area. */
    override fun onDrawFrame(gl: GL10?) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        // Without an operator, or with a result that is not a framebuffer texture, only the clear
        // colour is shown.
        val result = previewOperator?.render(true) as? GlFrameBufferTexture ?: return
        val area = showState.previewRect
        // Centres the result: a 1080 wide area and an 800 wide result give left = area.left + 140.
        val left = area.left + (area.width() - result.width) / 2
        val top = area.top + (area.height() - result.height) / 2
        // The blit reads from the result's framebuffer and draws to the screen.
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, result.frameBufferHandle)
        GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, 0)
        // The result's first row is the top of the picture, the screen's is the bottom.
        GLES30.glBlitFramebuffer(0, 0, result.width, result.height, left, height - top, left + result.width, height - top - result.height,
            GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR)
    }

    override fun onPause() {
        // Listeners hear of the pause while the GL thread still runs; on resume, only after it
        // runs again.
        showState.dispatchEvent(EditorShowState.Event.PAUSE)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        showState.dispatchEvent(EditorShowState.Event.RESUME)
    }

    /** Runs the export on the GL thread: renders the export stack until export mode ends. */
    fun startExport() = queueEvent {
        val saveState = stateHandler[EditorSaveState::class]
        // The export begins at the trim start, wherever the preview stands.
        stateHandler[VideoState::class].presentationTimeInNanoseconds = stateHandler[TrimSettings::class].startTimeInNanoseconds
        val exportOperator = RoxOperator(stateHandler, true)
        exportOperator.setExportOperations(*saveState.getExportOperatorClasses())
        stateHandler[ProgressState::class].notifyExportStart()
        // Renders at least once and blocks the GL thread until export mode ends, so no preview
        // frame is drawn meanwhile.
        do exportOperator.render(false) while (saveState.isInExportMode)
        exportOperator.onRelease()
    }
}
