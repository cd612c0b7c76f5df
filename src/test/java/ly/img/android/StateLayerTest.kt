/*
 * Tests the state models without GL: how the export format and output URI are chosen, in what
 * order export events reach an annotated listener, when trim settings count as operations, what
 * LoadStateResolver returns, and which operator classes make up the export stack. Each test builds
 * a fresh SettingsList, either directly or through TestMedia.settings, so no state carries over
 * between tests.
 */
package ly.img.android

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import java.io.File
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.LoadStateResolver
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Records the export events with the export mode that each handler saw. */
class ExportEventRecorder {
    /**
     * Events are recorded in arrival order, each as a string that holds the export mode seen by
     * its handler.
     */
    val events = mutableListOf<String>()

    @OnEvent(EditorSaveState.Event.EXPORT_START)
    fun onStart(saveState: EditorSaveState) { events += "start ${saveState.isInExportMode}" }

    /**
     * This handler takes no state, so it records only that the event arrived.
     */
    @OnEvent(EditorSaveState.Event.EXPORT_START_IN_BACKGROUND)
    fun onBackground() { events += "background" }

    @OnEvent(EditorSaveState.Event.EXPORT_DONE)
    fun onDone(saveState: EditorSaveState) { events += "done ${saveState.isInExportMode}" }
}

@RunWith(RobolectricTestRunner::class)
class StateLayerTest {
    @Before
    fun setUp() = TestMedia.setUp()

    @Test
    fun exportFormatFollowsSourceAndStaysUntilReset() {
        val settings = TestMedia.settings(TestMedia.image(Bitmap.CompressFormat.PNG, 4, 4))
        val saveState = settings.getStateModel(EditorSaveState::class)
        assertEquals(ExportFormat.IMAGE_PNG, saveState.determineExportFormat())
        settings.getStateModel(SaveSettings::class).exportFormat = ExportFormat.IMAGE_JPEG
        assertEquals(ExportFormat.IMAGE_PNG, saveState.determineExportFormat())
        saveState.reset()
        assertEquals(ExportFormat.IMAGE_JPEG, saveState.determineExportFormat())
        settings.getStateModel(LoadState::class).loadSourceInfo()
        val jpeg = TestMedia.settings(TestMedia.image(Bitmap.CompressFormat.JPEG, 4, 4))
        assertEquals(ExportFormat.IMAGE_JPEG, jpeg.getStateModel(EditorSaveState::class).determineExportFormat())
    }

    @Test
    fun outputUriFollowsOutputType() {
        val settings = TestMedia.settings(TestMedia.image(Bitmap.CompressFormat.PNG, 4, 4))
        val saveState = settings.getStateModel(EditorSaveState::class)
        val saveSettings = settings.getStateModel(SaveSettings::class).apply {
            outputUri = Uri.parse("content://user/out")
            outputFolder = "Edits"
            outputName = "my photo"
        }
        // One URI for each OutputType entry, in entry order: the first ends in the source's .png
        // extension, the second is outputUri as given, and the third lies under the public
        // Pictures folder, with the space in the name turned into an underscore.
        val uris = OutputType.entries.map { type ->
            saveSettings.outputType = type
            var uri: Uri? = null
            // The callback must run before prepareOutputUri returns; otherwise uri stays null and
            // the !! below fails.
            saveState.prepareOutputUri(Robolectric.buildActivity(Activity::class.java).get()) { uri = saveState.outputUri }
            uri!!
        }
        assertEquals(".png", uris[0].path!!.takeLast(4))
        assertEquals(Uri.parse("content://user/out"), uris[1])
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        assertEquals(File(pictures, "Edits/my_photo.png").path, uris[2].path)
    }

    @Test
    fun exportEventsReachListenersInOrder() {
        val settings = SettingsList()
        val recorder = ExportEventRecorder()
        // Registering the recorder lets its @OnEvent methods receive the events of this
        // SettingsList.
        StateHandler(null, settings).registerSettingsEventListener(recorder)
        val saveState = settings.getStateModel(EditorSaveState::class)
        // Only two notifications are sent, but three events arrive. The background notification
        // also fires EXPORT_START first, while export mode is already true. Export mode is false
        // again once EXPORT_DONE is handled.
        saveState.notifyExportStartedInBackground()
        saveState.notifyExportDone()
        assertEquals(listOf("start true", "background", "done false"), recorder.events)
    }

    @Test
    fun hasOperationsWhenTrimIsChangedUnlessExcluded() {
        // A fresh SettingsList has no operations.
        val saveState = SettingsList().getStateModel(EditorSaveState::class)
        assertEquals(false, saveState.hasOperations(false))
        saveState.getStateModel(TrimSettings::class).endTimeInNanoseconds = 1000
        // Setting a trim end of 1000 ns counts as an operation. Passing true leaves trim out, so
        // the same state then reports none.
        assertEquals(listOf(true, false), listOf(saveState.hasOperations(false), saveState.hasOperations(true)))
    }

    @Test
    fun resolverHandsOutLoadStateOfItsObservable() {
        val settings = SettingsList()
        // Calling the resolver returns the LoadState held by its own SettingsList. A different
        // SettingsList yields a different instance.
        assertSame(settings.getStateModel(LoadState::class), LoadStateResolver(settings)())
        assertNotSame(LoadStateResolver(settings)(), LoadStateResolver(SettingsList())())
    }

    @Test
    fun exportStackLoadsThenSaves() {
        // The export stack loads the source first, then saves it.
        val classes = SettingsList().getStateModel(EditorSaveState::class).getExportOperatorClasses()
        assertEquals(listOf(RoxLoadOperation::class.java, RoxSaveOperation::class.java), classes.toList())
    }
}
