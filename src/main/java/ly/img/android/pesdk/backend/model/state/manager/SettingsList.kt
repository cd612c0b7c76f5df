package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.ConcurrentHashMap

/** Makes one model per class on first request and holds it; the app fills it before an export. */
open class SettingsList : StateObservable() {
    private val models = ConcurrentHashMap<Class<*>, StateObservable>()
    private var stateHandler: StateHandler? = null

    override fun <T : StateObservable> getStateModel(stateClass: Class<T>): T = stateClass.cast(models.computeIfAbsent(stateClass) {
        stateClass.getDeclaredConstructor().newInstance().also { (it as? ImglyState)?.settingsHolder = stateHandler ?: this }
    })

    /** Binds the models, present and to come, to [stateHandler]. */
    internal fun bind(stateHandler: StateHandler) {
        this.stateHandler = stateHandler
        models.values.forEach { (it as? ImglyState)?.settingsHolder = stateHandler }
    }
}
