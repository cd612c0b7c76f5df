package ly.img.android.pesdk.backend.model.state

import ly.img.android.opengl.canvas.GlObject

// Runs the block inside a GL context
internal fun GlObject.Companion.runWithGlContext(runnable: () -> Unit) {
    // The lambda is wrapped in a Runnable to pick the Java Runnable overload instead of calling
    // this extension again.
    runWithGlContext( Runnable { runnable() })
}
