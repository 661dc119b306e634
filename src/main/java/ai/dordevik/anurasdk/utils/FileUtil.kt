package ai.dordevik.anurasdk.utils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Save logs into local file in SD card for SDK
 */
internal object FileUtil {
    private val logTimeFormat by lazy {
        SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    }

    private var logFileName = ""
    private var logDirPath = ""
    private const val LOG_DIR_NAME = "AnuraCoreSDKLogs"

    private val threadExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }

    /**
     * Creates the directory if it is missing and picks a new file name stamped to the millisecond.
     * Every later log line goes to that file until this is called again.
     */
    fun initializeLogSavePath(outputFileDirPath: String) {

        val file = File(outputFileDirPath, LOG_DIR_NAME)

        if (!file.exists()) {
            file.mkdirs()
        }

        logDirPath = file.absolutePath
        val dateFormat = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault())
        val date = Date()
        val fileName = dateFormat.format(date)

        logFileName = "anura-$fileName.log"
    }

    /**
     * Save logs into local file in SD card for SDK
     * @param level Logs level, one of the [AnuLogUtil.LEVEL] values
     * @param tag The tag that helps a developer identify a log
     * @param msg The message for technical troubleshooting purpose only
     */
    fun saveLogToSDCard(level: String, tag: String, msg: String) {

        // The timestamp is taken on the caller's thread, so it records when the call happened, not
        // when the write ran. The formatter is shared by all callers' threads and is not thread-safe.
        val time = synchronized(logTimeFormat) { logTimeFormat.format(Date()) }

        // One background thread writes lines in submission order and keeps file I/O off the
        // caller. A line that cannot be written, as on a full disk, is dropped.
        threadExecutor.execute {
            val text = "[$time][$level][$tag]: [$msg]\n"
            val file = File(logDirPath, logFileName)

            try {
                if (!file.exists()) {
                    file.createNewFile()
                }
                // Opens in append mode, once for each line.
                FileOutputStream(file, true).use { fileOutputStream ->
                    fileOutputStream.write(text.toByteArray())
                    fileOutputStream.flush()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
