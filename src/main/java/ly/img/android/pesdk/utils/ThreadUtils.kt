package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.locks.ReentrantLock

object ThreadUtils {
    interface MainThreadRunnable {
        fun run()
    }

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val glRenderLock = ReentrantLock(true)

    fun runOnMainThread(runnable: MainThreadRunnable) {
        mainHandler.post { runnable.run() }
    }

    /** Waits until no other GL export renders; [releaseGlRender] gives it back. */
    fun acquireGlRender() = glRenderLock.lock()

    fun releaseGlRender() {
        if (glRenderLock.isHeldByCurrentThread) glRenderLock.unlock()
    }
}
