package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import kotlin.math.min
import kotlin.math.roundToInt

/** Runs a chain of operations, each listening to the events of [stateHandler]; released with its GL context. */
class RoxOperator(private val stateHandler: StateHandler, val isExport: Boolean) : GlObject() {
    var operations = listOf<RoxOperation>()
        private set
    /** Called when an operation asks for another render. */
    var onDirty: (() -> Unit)? = null

    fun setExportOperations(vararg operationClasses: Class<out RoxOperation>) {
        onRelease()
        operations = operationClasses.map { it.getDeclaredConstructor().newInstance() }
        operations.forEachIndexed { index, operation ->
            operation.stateHandler = stateHandler
            operation.previousOperation = operations.getOrNull(index - 1)
            operation.onDirty = { onDirty?.invoke() }
            stateHandler.registerSettingsEventListener(operation)
        }
    }

    /** Renders the last operation: the whole source (export), or the source fitted into the preview size. */
    fun render(isPreviewMode: Boolean): GlTexture? {
        val loadState = stateHandler[LoadState::class]
        val width = loadState.sourceWidth.toFloat()
        val height = loadState.sourceHeight.toFloat()
        val preview = stateHandler[EditorShowState::class].previewRect
        val scale = if (isPreviewMode && width > 0 && height > 0) min(preview.width() / width, preview.height() / height) else 1f
        val requested = Requested(MultiRect(0f, 0f, width, height), (width * scale).roundToInt().coerceAtLeast(1),
            (height * scale).roundToInt().coerceAtLeast(1), isPreviewMode)
        return operations.lastOrNull()?.render(requested)
    }

    override fun onRelease() {
        operations.forEach {
            stateHandler.unregisterSettingsEventListener(it)
            it.onRelease()
        }
        operations = listOf()
    }
}
