package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/** One step of the render pipeline; it may ask the operation before it for its result. */
abstract class RoxOperation {
    lateinit var stateHandler: StateHandler
    internal var previousOperation: RoxOperation? = null
    internal var onDirty: (() -> Unit)? = null
    /** Whether the last result may be handed out again while the operation is not dirty. */
    var canCache = false
    private var isDirty = true
    private var isIncomplete = false
    private var lastRequested: Requested? = null
    private var lastResult: GlTexture? = null

    abstract val estimatedMemoryConsumptionFactor: Float

    protected abstract fun doOperation(requested: Requested): GlTexture?

    open fun onRelease() {}

    /** Asks for another render. */
    fun flagAsDirty() {
        isDirty = true
        onDirty?.invoke()
    }

    /** Marks the result of this pass as not final, so another pass is rendered. */
    fun flagAsIncomplete() {
        isIncomplete = true
        onDirty?.invoke()
    }

    open fun render(requested: Requested): GlTexture? {
        if (canCache && !isDirty && !isIncomplete && requested == lastRequested) return lastResult
        isDirty = false
        isIncomplete = false
        lastRequested = requested
        lastResult = doOperation(requested)
        return lastResult
    }

    /** The result of the previous operation, or null while it has none or it is incomplete. */
    protected fun requestSourceAnswer(requested: Requested): GlTexture? {
        val previous = previousOperation ?: return null
        return previous.render(requested).takeUnless { previous.isIncomplete }
    }
}
