package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/** An operation that renders with GL; [glSetup] runs in the GL context before its first render. */
abstract class RoxGlOperation : RoxOperation() {
    private var isSetup = false

    /** The display density, to size textures for the UI. */
    val uiDensity: Float
        get() = stateHandler.context.resources.displayMetrics.density

    /** Prepares the operation; false tries again on the next render. */
    abstract fun glSetup(): Boolean

    override fun render(requested: Requested): GlTexture? {
        if (!isSetup) isSetup = glSetup()
        if (isSetup) return super.render(requested)
        flagAsIncomplete()
        return null
    }

    /** A value made on first use, in the GL context of the render. */
    class SetupInit<T>(init: () -> T) : Lazy<T> by lazy(init)
}
