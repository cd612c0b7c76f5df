package ly.img.android.pesdk.utils

import android.support.annotation.ArrayRes
import ly.img.android.IMGLY

object ResourceUtils {
    /** The classes named in an array resource; an item that names another array is read in its place. */
    fun <T> recursiveClassArrayLoad(@ArrayRes arrayRes: Int, type: Class<T>): Array<Class<out T>> {
        val resources = IMGLY.appContext.resources
        val array = resources.obtainTypedArray(arrayRes)
        val classes = (0 until array.length()).flatMap { index ->
            val resId = array.getResourceId(index, 0)
            if (resId != 0 && resources.getResourceTypeName(resId) == "array") {
                recursiveClassArrayLoad(resId, type).asList()
            } else {
                listOf(Class.forName(array.getString(index)!!).asSubclass(type))
            }
        }
        array.recycle()
        return classes.toTypedArray()
    }
}
