/*
 * Adapts a state observable into a no-argument function that looks up and returns its LoadState
 * model on each call.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class LoadStateResolver(private val observable: StateObservable) : () -> StateObservable {
    override fun invoke(): StateObservable {
        return observable.getStateModel(LoadState::class.java)
    }
}
