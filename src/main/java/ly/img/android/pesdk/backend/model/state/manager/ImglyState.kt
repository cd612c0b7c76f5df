package ly.img.android.pesdk.backend.model.state.manager

import java.lang.reflect.Modifier

/** A state model; it reaches the other models through the SettingsList or StateHandler that holds it. */
open class ImglyState : StateObservable() {
    var settingsHolder: StateObservable? = null

    /** The StateHandler that holds this model, or null while it only sits in a SettingsList. */
    val settingsHandler: StateHandler?
        get() = settingsHolder as? StateHandler

    override fun <T : StateObservable> getStateModel(stateClass: Class<T>): T = settingsHolder!!.getStateModel(stateClass)

    /** Sends [event] to the listeners of the StateHandler, if any. */
    fun dispatchEvent(event: String) {
        settingsHandler?.dispatchEvent(event)
    }

    /** Whether the model named [className] differs from a fresh one; a class that doesn't exist is false. */
    fun hasModelNonDefaultValue(className: String): Boolean = try {
        hasModelNonDefaultValue(Class.forName(className))
    } catch (e: ClassNotFoundException) {
        false
    }

    fun hasModelNonDefaultValue(stateClass: Class<*>): Boolean {
        val model = getStateModel(stateClass.asSubclass(StateObservable::class.java))
        val fresh = stateClass.getDeclaredConstructor().newInstance()
        return stateClass.declaredFields.filterNot { Modifier.isStatic(it.modifiers) }
            .any { it.isAccessible = true; it.get(model) != it.get(fresh) }
    }
}
