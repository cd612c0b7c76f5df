package ly.img.android.opengl.canvas

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import ly.img.android.pesdk.utils.ThreadUtils

/** Base of the objects that live in a GL context; those made inside [runWithGlContext] are released when it ends. */
abstract class GlObject {
    init {
        // Joins the innermost runWithGlContext on this thread; objects made outside one are not
        // released by it.
        contextObjects.get()?.add(this)
    }

    /** Frees the GL resources of this object. */
    open fun onRelease() {}

    /**
     * A property that holds one value per GL context, made by [init] on first use there. The map
     * holds its keys strongly: eglGetCurrentContext hands out a new but equal object on each call.
     */
    class GlContextBound<T>(private val init: () -> T) : ReadWriteProperty<Any?, T> {
        private val values = HashMap<EGLContext?, T>()

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = synchronized(values) {
            val context = EGL14.eglGetCurrentContext()
            // containsKey rather than a null check, so a stored null is not made again. Without a
            // current context all callers share the EGL_NO_CONTEXT entry.
            if (values.containsKey(context)) values[context] as T else init().also { values[context] = it }
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = synchronized(values) {
            values[EGL14.eglGetCurrentContext()] = value
        }
    }

    companion object {
        private val contextObjects = ThreadLocal<MutableList<GlObject>?>()

        /**
         * Runs [runnable] with an offscreen GL context current on this thread, then releases the
         * GlObjects made in it, destroys the context and gives back the GL render.
         */
        @JvmStatic
        fun runWithGlContext(runnable: Runnable) {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            // The major version goes to index 0 and the minor to index 1.
            EGL14.eglInitialize(display, version, 0, version, 1)
            val configs = arrayOfNulls<EGLConfig>(1)
            val attributes = intArrayOf(EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE)
            EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, IntArray(1), 0)
            val context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
            // A 1x1 pbuffer, only so the context can be made current.
            val surface = EGL14.eglCreatePbufferSurface(display, configs[0], intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
            EGL14.eglMakeCurrent(display, surface, surface, context)
            // Kept so a nested call restores the outer list; each call releases only the objects
            // made inside it.
            val outerObjects = contextObjects.get()
            val objects = ArrayList<GlObject>()
            contextObjects.set(objects)
            try {
                runnable.run()
            } finally {
                // Released while the context is still current, as the GL deletes need it.
                objects.forEach { it.onRelease() }
                contextObjects.set(outerObjects)
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                EGL14.eglDestroySurface(display, surface)
                EGL14.eglDestroyContext(display, context)
                ThreadUtils.releaseGlRender()
            }
        }
    }
}
