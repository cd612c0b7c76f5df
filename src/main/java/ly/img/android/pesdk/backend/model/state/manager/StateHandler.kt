package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass
import ly.img.android.IMGLY
import ly.img.android.pesdk.annotations.OnEvent

/**
 * Serves the models of [settingsList], bound to itself, and calls the @OnEvent methods of its
 * listeners for each dispatched event, handing each parameter the model of its type.
 */
class StateHandler(context: Context?, private val settingsList: SettingsList) : StateObservable() {
    val context: Context = context ?: IMGLY.appContext
    private val listeners = CopyOnWriteArrayList<Any>()

    init {
        settingsList.bind(this)
    }

    override fun <T : StateObservable> getStateModel(stateClass: Class<T>): T = settingsList.getStateModel(stateClass)

    operator fun <T : StateObservable> get(stateClass: KClass<T>): T = getStateModel(stateClass.java)

    fun registerSettingsEventListener(listener: Any) {
        listeners.addIfAbsent(listener)
    }

    fun unregisterSettingsEventListener(listener: Any) {
        listeners.remove(listener)
    }

    fun dispatchEvent(event: String) {
        for (listener in listeners) {
            listener.javaClass.methods.filter { it.getAnnotation(OnEvent::class.java)?.value?.contains(event) == true }.forEach { method ->
                method.invoke(listener, *method.parameterTypes.map { getStateModel(it.asSubclass(StateObservable::class.java)) }.toTypedArray())
            }
        }
    }
}
