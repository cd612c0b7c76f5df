package ly.img.android.pesdk.backend.model.state.manager

import kotlin.reflect.KClass

/** Hands out state models by their class. */
abstract class StateObservable {
    abstract fun <T : StateObservable> getStateModel(stateClass: Class<T>): T

    fun <T : StateObservable> getStateModel(stateClass: KClass<T>): T = getStateModel(stateClass.java)
}
