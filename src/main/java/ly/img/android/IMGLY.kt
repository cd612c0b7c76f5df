package ly.img.android

import android.content.Context

/** Library entry point; the app sets [appContext] once at start. */
object IMGLY {
    /**
     * Read by ImageSource and openTrack; reading it before it is set throws.
     */
    lateinit var appContext: Context
}
