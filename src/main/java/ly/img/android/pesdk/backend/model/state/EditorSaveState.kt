package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.content.Context
import android.net.Uri

import java.io.File
import java.io.IOException

import ly.img.android.IMGLY
import ly.img.android.R
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.StorageUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.ThreadUtils.MainThreadRunnable
import ly.img.android.pesdk.utils.Trace

class EditorSaveState : ImglyState() {

    @ImglyEvents
    object Event {
        private const val CLASS = "EditorSaveState"

        /** Send when a export is started for the current scene */
        const val EXPORT_START = "$CLASS.EXPORT_START"

        /** Send when a export is finished for the current scene */
        const val EXPORT_DONE = "$CLASS.EXPORT_DONE"

        /** Send when a export is started in the background */
        const val EXPORT_START_IN_BACKGROUND = "$CLASS.EXPORT_START_IN_BACKGROUND"
    }

    /**
     * Indicates that the state is in export mode
     *
     * @see [EXPORT_START]
     * @see [EXPORT_DONE]
     */
    @Volatile
    var isInExportMode = false

    /**
     * The URI of the exported result.
     * Can also be set manually to the Uri of the file that should receive the exported Image or Video.
     */
    var outputUri: Uri? = null


    /** The file format of the exported image or export format of export */
    private var determinedExportFormat: ExportFormat? = ExportFormat.AUTO

    /**
     * Call this function to reset the export
     */
    fun reset() {
        outputUri = null
        determinedExportFormat = null
    }

    /**
     * Returns the determined export format
     * (by selected settings and source)
     *
     * @return the determined export format for the current export
     */
    fun determineExportFormat(): ExportFormat {
        // A format resolved earlier is reused until reset clears it, so every call within one
        // export gives the same format.
        val format = determinedExportFormat
                ?: getStateModel(SaveSettings::class).exportFormat

        // AUTO takes its format from the source. Any non-image source becomes MP4. A PNG or GIF
        // image becomes PNG. JPEG, an unknown format or a missing image source becomes JPEG.
        val resolvedFormat = if (format == ExportFormat.AUTO) {
            val loadState = getStateModel(LoadState::class.java)

            if (loadState.sourceType != LoadState.SourceType.IMAGE)
                ExportFormat.VIDEO_MP4
            else {
                val fileFormat = loadState.imageSource?.imageFormat ?: ImageFileFormat.UNSUPPORTED
                when (fileFormat) {
                    ImageFileFormat.PNG -> ExportFormat.IMAGE_PNG
                    ImageFileFormat.GIF -> ExportFormat.IMAGE_PNG
                    ImageFileFormat.JPEG -> ExportFormat.IMAGE_JPEG
                    else -> ExportFormat.IMAGE_JPEG
                }
            }
        } else
            format
        // The result is cached so that later calls, such as the GALLERY_URI branch, agree with the
        // file suffix already chosen.
        determinedExportFormat = resolvedFormat
        return resolvedFormat
    }

    /**
     * This functions prepares the output [Uri] based on the output type
     * and file format of the image.
     *
     * @param block the block that is call with the later action
     * @param activity The Activity that is bound to the parent of this state
     */
    fun prepareOutputUri(activity: Activity, block: () -> Unit) {
        // Clearing first drops the URI and format from the last export, so the format is worked
        // out again from the current settings.
        reset()
        val saveSettings = getStateModel(SaveSettings::class)

        when (saveSettings.outputType) {
            OutputType.TEMP -> {
                val suffix: String? = determineExportFormat().fileExtension
                try {
                    // If the temp file cannot be created, outputUri stays null and block still
                    // runs.
                    outputUri = Uri.fromFile(File.createTempFile("imgly_", suffix))
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                block()
            }
            OutputType.USER_URI -> {
                outputUri = saveSettings.outputUri
                block()
            }
            OutputType.GALLERY_URI -> {

                // The URI is produced by a callback, so block runs only after generateGalleryUri
                // has delivered it. A null name falls back to the current time in milliseconds,
                // for example "1700000000000", passed through convertFileName.
                StorageUtils.generateGalleryUri(
                        activity,
                        determineExportFormat(), // File Format
                        saveSettings.outputFolder ?: "", // Folder
                        SaveSettings.convertFileName(saveSettings.outputName ?: System.currentTimeMillis().toString()) // Name
                ) {
                    outputUri = it
                    block()
                }
            }
            else -> {
            }
        }

    }


    /**
     * The listener that receive the result of the export
     */
    private var onResultSaved: OnResultSaved? = null

    /**
     * If an export is started programmatically this is called to notify that the result is saved
     * somewhere.
     */
    fun notifyExportDone() {
        if (onResultSaved != null) {
            val inputUri = getStateModel(LoadSettings::class.java).source
            // Values are captured now because the runnable runs later on the main thread, after
            // isInExportMode and the export state may have changed.
            val outputUriIntern = outputUri
            val stateHandler = settingsHandler
            ThreadUtils.runOnMainThread(object : MainThreadRunnable {
                override fun run() {
                    // The double-bang assertions assume the listener and handler are still set
                    // when the runnable runs; a reset in between would throw here.
                    onResultSaved!!.resultSaved(stateHandler!!, inputUri, outputUriIntern)
                }
            })
        }
        // Clearing the flag ends the render loop in saveResult, so it must happen for every
        // finished export.
        isInExportMode = false
        dispatchEvent(Event.EXPORT_DONE)
    }


    /**
     * The interface to handle a result of an export
     */
    interface OnResultSaved {
        /**
         * Receive the state at the current export point.
         *
         * @param stateHandler the state of the current export.
         * @param inputPath the Uri to the loaded resource. (from [LoadSettings])
         * @param outputPath the Uri to the stored file.
         */
        fun resultSaved(stateHandler: StateHandler, inputPath: Uri?, outputPath: Uri?)
    }


    /**
     * This is called to start a export.
     * You will get resultSaved() after finishing the export.
     * The export will take place in a new OpenGL context.
     *
     * IMPORTANT:
     * The StateHandler scope is invalid after resultSaved() without any exception!
     * You should work on copy methods (StateHandler.save... ()) or store and clean up the bitmap
     * reference to free any OpenGL ressource.
     *
     * @param callback the resultSaved() handler
     */
    fun saveResult(callback: OnResultSaved) {
        saveResult(IMGLY.appContext, callback)
    }

    /**
     * This is called to start a export.
     * You will get resultSaved() after finishing the export.
     * The export will take place in a new OpenGL context.
     *
     * IMPORTANT:
     * The StateHandler scope is invalid after resultSaved() without any exception!
     * You should work on copy methods (StateHandler.save... ()) or store and clean up the bitmap
     * reference to free any OpenGL ressource.
     *
     * @param context context to create the state handler
     * @param callback the resultSaved() handler
     */
    fun saveResult(
            context: Context? = IMGLY.appContext,
            callback: (stateHandler: StateHandler, inputPath: Uri?, outputPath: Uri?) -> Unit) {
        saveResult(context, object : OnResultSaved {
            override fun resultSaved(stateHandler: StateHandler, inputPath: Uri?, outputPath: Uri?) {
                callback(stateHandler, inputPath, outputPath)
            }
        })
    }

    /**
     * This is called to start a export.
     * You will get resultSaved() after finishing the export.
     * The export will take place in a new OpenGL context.
     *
     * IMPORTANT:
     * The StateHandler scope is invalid after resultSaved() without any exception!
     * You should work on copy methods (StateHandler.save... ()) or store and clean up the bitmap
     * reference to free any OpenGL ressource.
     *
     * @param context context to create the state handler
     * @param callback the callback to receive the result
     * @param onResultSaveProgress the callback to receive progress updates
     */
    fun saveResult(context: Context?, callback: OnResultSaved, onResultSaveProgress: ProgressState.OnResultSaveProgress? = null) {
        // The flag is set before EXPORT_START is sent, so listeners already see export mode.
        isInExportMode = true
        dispatchEvent(Event.EXPORT_START)
        val glGround = getStateModel(EditorShowState::class.java).currentPreviewDisplay
        // With a live preview the display runs the export itself, and the result reaches the
        // caller later through notifyExportDone and the stored onResultSaved.
        if (glGround != null) {
            onResultSaved = callback
            onResultSaveProgress?.let { getStateModel(ProgressState::class.java).onResultSaveProgressCallback = it }
            glGround.startExport()
        } else {
            onResultSaved = null
            ThreadUtils.acquireGlRender()
            // No preview display is present, so the export renders here in its own GL context, and
            // onResultSaved is cleared so that notifyExportDone does not also report the result.
            GlObject.runWithGlContext {
                // Use the existing state handler or create a new one
                val stateHandler = settingsHandler
                        ?: StateHandler(context, settingsHolder as SettingsList)

                // Load the source info for the export
                val loadState = stateHandler[LoadState::class]
                loadState.loadSourceInfo()

                // The preview size is set to a fixed 1000 by 1000 area starting at 0, 0, since no
                // display is there to supply one.
                stateHandler[EditorShowState::class]
                        .setPreviewSize(0, 0, 1000, 1000)

                // The second argument is true here, unlike the on-screen preview path.
                val saveOperator = RoxOperator(stateHandler, true)
                saveOperator.setExportOperations(*getExportOperatorClasses())

                onResultSaveProgress?.let { stateHandler[ProgressState::class].onResultSaveProgressCallback = it }

                stateHandler[ProgressState::class].notifyExportStart()
                Trace.out("Renderer", "start rendering")

                // The loop keeps rendering until isInExportMode turns false, which happens when
                // notifyExportDone runs; if that flag is never cleared, this GL thread never
                // leaves the loop.
                do {
                    Trace.out("Renderer", "render frame")
                    saveOperator.render(false)
                    Trace.out("Renderer", "after render frame")
                } while (isInExportMode)
                Trace.out("Renderer", "render done")


                // These values are read before posting because the callback runs later on the main
                // thread, when outputUri may already belong to a new export.
                val inputUri = stateHandler[LoadSettings::class].source
                val outputUriIntern = outputUri
                ThreadUtils.runOnMainThread(object : MainThreadRunnable {
                    override fun run() {
                        callback.resultSaved(stateHandler, inputUri, outputUriIntern)
                    }
                })
            }
        }
    }

    /**
     * The operation classes of the export stack
     */
    fun getExportOperatorClasses(): Array<Class<out RoxOperation>> {
        return ResourceUtils.recursiveClassArrayLoad(
                R.array.imgly_operator_export_stack,
                RoxOperation::class.java
        )
    }

    /**
     * Notifies that an export was started in the background.
     */
    fun notifyExportStartedInBackground() {
        // This sends the same start event as saveResult, then the background event, so plain start
        // listeners still see the export.
        isInExportMode = true
        dispatchEvent(Event.EXPORT_START)
        dispatchEvent(Event.EXPORT_START_IN_BACKGROUND)
    }


    /**
     * Check if there are currently any operations
     *
     * @param excludeTrim exclude the trim settings from this check.
     * @return if the export has any operations
     */
    fun hasOperations(excludeTrim: Boolean): Boolean {
        // The models are named by class-name strings, so a renamed class would not be matched
        // here.
        var doNeedRender = hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TransformSettings")
        doNeedRender = doNeedRender or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FilterSettings")
        doNeedRender = doNeedRender or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.FocusSettings")
        doNeedRender = doNeedRender or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings")
        // With excludeTrim true, trim changes alone do not count as needing a render.
        if (!excludeTrim)
            doNeedRender = doNeedRender or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TrimSettings")
        doNeedRender = doNeedRender or hasModelNonDefaultValue(LayerListSettings::class.java)
        return doNeedRender
    }
}

// Runs the block inside a GL context
internal fun GlObject.Companion.runWithGlContext(runnable: () -> Unit) {
    // The lambda is wrapped in a Runnable to pick the Java Runnable overload instead of calling
    // this extension again.
    runWithGlContext( Runnable { runnable() })
}
