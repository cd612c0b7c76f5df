package ly.img.android.pesdk.backend.model.state

import android.graphics.Rect
import ly.img.android.opengl.GlGround
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** The state of the preview display. */
class EditorShowState : ImglyState() {
    @ImglyEvents
    object Event {
        private const val CLASS = "EditorShowState"
        const val PAUSE = "$CLASS.PAUSE"
        const val RESUME = "$CLASS.RESUME"
    }

    @Volatile
    var currentPreviewDisplay: GlGround? = null
    /** Set by the app while a permission dialog covers the editor. */
    var isPausedForPermissionRequest = false
    val previewRect = Rect()

    fun setPreviewSize(x: Int, y: Int, width: Int, height: Int) {
        previewRect.set(x, y, x + width, y + height)
    }
}
