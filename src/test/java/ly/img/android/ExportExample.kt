package ly.img.android

import android.app.Activity
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import java.io.File
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The README's example, an app's part of an export: mvn -B test -Dtest=ExportExample -Dsource=<an image file> */
@RunWith(RobolectricTestRunner::class)
class ExportExample {
    @Test
    fun export() {
        IMGLY.appContext = RuntimeEnvironment.getApplication()
        val settings = SettingsList()
        settings.getStateModel(LoadSettings::class).source = Uri.fromFile(File(System.getProperty("source")!!).absoluteFile)
        settings.getStateModel(SaveSettings::class).apply {
            exportFormat = ExportFormat.AUTO
            outputType = OutputType.TEMP
        }
        StateHandler(IMGLY.appContext, settings)
        val saveState = settings.getStateModel(EditorSaveState::class)
        saveState.prepareOutputUri(Robolectric.buildActivity(Activity::class.java).get()) {
            saveState.saveResult(IMGLY.appContext, object : EditorSaveState.OnResultSaved {
                override fun resultSaved(stateHandler: StateHandler, inputPath: Uri?, outputPath: Uri?) {
                    val file = File(outputPath!!.path!!)
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(file.path, bounds)
                    println("input:  $inputPath\noutput: $outputPath\nformat: ${saveState.determineExportFormat()}")
                    println("file:   ${file.length()} bytes, ${bounds.outWidth} x ${bounds.outHeight} pixels")
                }
            })
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
