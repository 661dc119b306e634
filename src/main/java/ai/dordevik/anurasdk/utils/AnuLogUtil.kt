/*
 * Routes SDK log calls of five levels into one private log step that formats, prints and saves
 * each line. Overloads fill in empty tags or messages, and some append a throwable's stack trace.
 * Logcat shows only W and E lines, under one fixed tag, and only after setShowLog(true). Every
 * level goes to FileUtil once setSaveLogToFile has stored a non-blank directory path.
 */
package ai.dordevik.anurasdk.utils

import android.content.Context
import android.util.Log
import kotlin.jvm.JvmStatic

/**
 * Log Util for SDK
 */
internal object AnuLogUtil {

    @JvmStatic
    fun v(msg: String) {
        this.v("", msg)
    }

    @JvmStatic
    fun v(tag: String? = "", msg: String) {
        log(LEVEL.V, tag, msg)
    }

    @JvmStatic
    fun i(msg: String) {
        this.i("", msg)
    }

    @JvmStatic
    fun i(tag: String? = "", msg: String) {
        log(LEVEL.I, tag, msg)
    }

    @JvmStatic
    fun d(msg: String) {
        log(LEVEL.D, "", msg)
    }

    @JvmStatic
    fun d(tag: String? = "", msg: String) {
        log(LEVEL.D, tag, msg)
    }

    @JvmStatic
    fun d(tag: String? = "", msg: String, tr: Throwable?) {
        log(LEVEL.D, tag, msg)
    }

    @JvmStatic
    fun w(msg: String) {
        this.w("", msg)
    }

    @JvmStatic
    fun w(tag: String? = "", msg: String) {
        log(LEVEL.W, tag, msg)
    }

    /**
     * Display or save error level logs
     * @param tag The tag that helps a developer identify a log
     * @param msg The message for technical troubleshooting purpose only
     * @param tr A Throwable
     */
    @JvmStatic
    fun e(tag: String? = "", msg: String = "", tr: Throwable? = null) {
        // With tr null, Log.getStackTraceString returns an empty string, so the message just gains
        // a trailing newline.
        log(LEVEL.E, tag, "$msg\n${Log.getStackTraceString(tr)}")
    }

    @JvmStatic
    fun e(tag: String? = "", msg: String? = "") {
        log(LEVEL.E, tag, msg)
    }

    @JvmStatic
    fun e(tag: String? = "", tr: Throwable? = null) {
        log(LEVEL.E, tag, "\n${Log.getStackTraceString(tr)}")
    }

    @JvmStatic
    fun e(tr: Throwable? = null) {
        log(LEVEL.E, "", "\n${Log.getStackTraceString(tr)}")
    }

    @JvmStatic
    fun e(msg: String? = "") {
        log(LEVEL.E, "", msg)
    }

    private fun log(level: LEVEL, tag: String?, msg: String?) {
        // Example: tag "Cam" and msg "ok" give "[Cam][ok]". A null tag prints as "[null]" here,
        // while the file gets an empty tag instead.
        val message = "[$tag][$msg]"

        val type = level.value

        // Only warning and error levels are printed to logcat
        if (config.isShowLog()) {
            when (level) {
                LEVEL.W -> Log.w(SDK_TAG, message)
                LEVEL.E -> Log.e(SDK_TAG, message)
                else -> Unit
            }
        }

        val path = config.getOutputFilePath()

        if (!path.isNullOrBlank()) {
            FileUtil.saveLogToSDCard(type, tag ?: "", msg ?: "")
        }
    }

    @JvmStatic
    fun setShowLog(shouldShowLog: Boolean): Unit = run {
        config.setShowLog(shouldShowLog)
    }

    @JvmStatic
    fun setSaveLogToFile(context: Context) {
        // getExternalFilesDir may return null. The empty fallback path is blank, so log then never
        // saves.
        setSaveLogToFile(context.getExternalFilesDir(null)?.absolutePath ?: "")
    }

    @JvmStatic
    fun setSaveLogToFile(outputFileDirPath: String) {
        // FileUtil gets its directory and file name before the path is stored, because a non-blank
        // stored path makes log start handing lines to FileUtil.
        FileUtil.initializeLogSavePath(outputFileDirPath)
        config.setLogSavePath(outputFileDirPath)
    }

    private const val SDK_TAG = "AnuraCoreSDK"

    private val config by lazy {
        Config()
    }

    class Config {
        private var outputFilePath: String? = null

        private var isShowLog = false

        fun getOutputFilePath() = outputFilePath

        fun setLogSavePath(outputFilePath: String): Config {
            this.outputFilePath = outputFilePath
            return this
        }

        fun setShowLog(showLog: Boolean): Config {
            this.isShowLog = showLog
            return this
        }

        fun isShowLog() = isShowLog
    }

    /**
     * value is the letter written before the tag in each saved file line.
     */
    enum class LEVEL(val value: String) {
        V("V"), D("D"), I("I"), W("W"), E("E")
    }
}
