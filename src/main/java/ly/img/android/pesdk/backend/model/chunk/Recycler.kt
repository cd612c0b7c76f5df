package ly.img.android.pesdk.backend.model.chunk

import java.util.ArrayDeque

/** A pool of up to [size] objects made by [factory]. */
open class Recycler<T : Recyclable>(private val size: Int, private val factory: () -> T) {
    private val pool = ArrayDeque<T>()

    open fun obtain(): T = synchronized(pool) { pool.pollFirst() } ?: factory()

    open fun recycle(recyclable: T) {
        recyclable.alsoRecyclable?.recycle()
        recyclable.alsoRecyclable = null
        synchronized(pool) { if (pool.size < size) pool.addFirst(recyclable) }
    }
}
