package ly.img.android.pesdk.utils

import android.util.Log

object Trace {
    /** Writes a verbose log line. */
    fun out(tag: String, message: String) {
        Log.v(tag, message)
    }
}
