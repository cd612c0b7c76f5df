package ly.img.android.pesdk.kotlin_extension

/** The value, but at most [max]. */
fun <T : Comparable<T>> T.butMax(max: T): T = if (this > max) max else this

/** The value, but at least [min]. */
fun <T : Comparable<T>> T.butMin(min: T): T = if (this < min) min else this
