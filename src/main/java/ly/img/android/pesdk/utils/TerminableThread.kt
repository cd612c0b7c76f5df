package ly.img.android.pesdk.utils

/** Tells a loop whether it should go on. */
class TerminableLoop {
    @Volatile
    var isAlive = true
        internal set
}

/** A thread that runs [loop] until it is terminated. */
class TerminableThread(name: String, private val loop: (TerminableLoop) -> Unit) : Thread(name) {
    private val terminableLoop = TerminableLoop()

    /** Runs the loop; once it ends or throws, the thread no longer counts as staying. */
    override fun run() = try {
        loop(terminableLoop)
    } finally {
        terminableLoop.isAlive = false
    }

    fun terminateAsync() {
        terminableLoop.isAlive = false
    }

    /** Terminates the loop and waits for the thread to end. */
    fun terminateSync() {
        terminateAsync()
        if (currentThread() !== this) join()
    }

    fun willStayRunning() = terminableLoop.isAlive && isAlive
}
