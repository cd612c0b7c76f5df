package ly.img.android.pesdk.backend.model.chunk

/** An object that can go back to its pool; [alsoRecyclable] is recycled with it. */
interface Recyclable {
    var alsoRecyclable: Recyclable?
    fun recycle()
}
