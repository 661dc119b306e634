/*
 * Tracks performance figures for callers identified by a "from" string, keeping per-caller state
 * in lazily created maps for frame counting, throttled logging and one-time logging. CPU usage is
 * sampled from /proc/stat and /proc/<pid>/stat, read twice with a pause between, and any failure
 * turns off further reads. Memory figures come from ActivityManager, and both CPU and memory
 * results are logged only at timed intervals. pidArray is filled only by printMemoryUsage, so the
 * CPU log shows pid 0 until memory has been printed once.
 */
package ai.dordevik.anurasdk.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import android.os.Process
import android.text.format.Formatter
import java.io.RandomAccessFile
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToInt

object PerformanceUtil {
    /**
     * Frame count and window start time for each caller.
     */
    private val fpsMap: HashMap<String, FpsBean> by lazy { hashMapOf<String, FpsBean>() }
    /**
     * Time each caller last logged through printLogInAWhile.
     */
    private val fromMap: HashMap<String, Long> by lazy {hashMapOf<String, Long>()}
    private val printOnceMap : HashMap<String, Boolean> by lazy {hashMapOf<String, Boolean>()}

    data class FpsBean(var frameCount: Int = 0, var lastFrameTimestamp : Long = 0)

    /**
     * The first call for a caller only records the window start and returns 0; later calls count a
     * frame and return frames per second since that start.
     */
    fun printFpsByFrom(from: String, interval: Int): Int {
        val now = System.currentTimeMillis()
        val fpsBean = fpsMap[from] ?: let {
            fpsMap[from] = FpsBean(0, now)
            return 0
        }
        fpsBean.frameCount += 1
        /**
         * Example: 15 frames counted 500 ms after the start gives 1000 / 500 * 15 = 30.
         */
        var fps = 1000f / (now - fpsBean.lastFrameTimestamp) * fpsBean.frameCount
        /**
         * The reset happens after the rate is computed, so the call that ends a window still
         * reports that whole window.
         */
        if (now - fpsBean.lastFrameTimestamp >= (interval * 1000)) {
            fpsBean.frameCount = 0
            fpsBean.lastFrameTimestamp = now
        }
        return fps.roundToInt()
    }

    /**
     * The first message from a caller always logs. Levels other than "debug" and "warn" log
     * nothing but still restart the wait.
     */
    fun printLogInAWhile(level: String = "debug", from: String, text: String, interval: Int) {
        val now = System.currentTimeMillis()
        fromMap[from]?.let {
            if (now - it < (interval * 1000)) {
                return
            }
        }

        if (level == "debug") AnuLogUtil.d("--- $text ---")
        else if (level == "warn") AnuLogUtil.w(msg = "--- $text ---")
        // Only calls that get past the check update the time, so skipped calls do not extend the
        // wait.
        fromMap[from] = now
    }

    /**
     * Single-element pid array in the form getProcessMemoryInfo expects.
     */
    private val pidArray : IntArray = intArrayOf(0)
    /**
     * Set false by any exception in getProcessCpuUsage, after which CPU sampling stays off.
     */
    private var canAcessProcStat = true

    // Samples total and process CPU jiffies 360 ms apart and returns the process share in percent.
    private fun getProcessCpuUsage () : Double {
        if (!canAcessProcStat) return 0.0
        var reader: RandomAccessFile? = null
        var reader2: RandomAccessFile? = null
        try {
            reader = RandomAccessFile("/proc/stat", "r")
            var load = reader.readLine()
            // The aggregate "cpu" line has two spaces after its label, so splitting yields an
            // empty token; summing from index 2 skips the label and that empty token.
            val toks = load.split(" ".toRegex()).toTypedArray()
            var cpuTime1 = 0.0
            for (i in 2 until toks.size) cpuTime1 += toks[i].toDouble()
            reader2 = RandomAccessFile("/proc/" + Process.myPid() + "/stat", "r")
            load = reader2.readLine()
            val toks2 = load.split(" ".toRegex()).toTypedArray()
            // Zero-based fields 13 to 16 are utime, stime, cutime and cstime, in clock ticks.
            val pidTime1 = toks2[13].toDouble() + toks2[14].toDouble() + toks2[15].toDouble() + toks2[16].toDouble()
            try {
                Thread.sleep(360)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Seeking to 0 rereads the file, which returns fresh counters from the same handle.
            reader.seek(0)
            load = reader.readLine()
            reader.close()
            val toks3 = load.split(" ".toRegex()).toTypedArray()
            var cpuTime2 = 0.0
            for (i in 2 until toks3.size) cpuTime2 += toks3[i].toDouble()
            reader2.seek(0)
            load = reader2.readLine()
            reader2.close()
            val toks4 = load.split(" ".toRegex()).toTypedArray()
            val pidTime2 = toks4[13].toDouble() + toks4[14].toDouble() + toks4[15].toDouble() + toks4[16].toDouble()
            // Example: a 9-tick process gain over a 360-tick total gain gives 2.5, which
            // BigDecimal then rounds to two decimals.
            var usage = (pidTime2 - pidTime1) * 100.0 / (cpuTime2 - cpuTime1)
            val decimal = BigDecimal(usage)
            usage = decimal.setScale(2, RoundingMode.HALF_UP).toDouble()
            return usage
        } catch (ex: java.lang.Exception) {
            canAcessProcStat = false
            reader?.close()
            reader2?.close()
            ex.printStackTrace()
        }
        return 0.0
    }

    private var lastCpuRequestTime = 0L
    private var lastCpuUsage :String = ""
    /**
     * Samples at most once every 3 seconds and otherwise returns the cached string. A sampling
     * call blocks for about 360 ms.
     */
    fun printCpuUsage() : String {
        if (!canAcessProcStat) return "CPU file cannot access"
        val now = System.currentTimeMillis()
        if (now - lastCpuRequestTime >= (3 * 1000)) {
            lastCpuRequestTime = now
            lastCpuUsage = "CPU usage:" + getProcessCpuUsage() + "%"
            AnuLogUtil.d("--- app(${pidArray[0]})-cpu-usage --- $lastCpuUsage")
        }
        return lastCpuUsage
    }

    fun printOnce(from: String, text: String) {
        // A missing or false entry counts as not yet printed.
        if (printOnceMap[from] == null || printOnceMap[from] == false) {
            AnuLogUtil.d(from, text)
            printOnceMap[from] = true
        }
    }

    private var lastRequestTime = 0L

    fun printMemoryUsage(context: Context) : String {
        val now = System.currentTimeMillis()

        var memorySizeStatic: String = ""

        val memInfo = ActivityManager.MemoryInfo()
        val actManager = context.getSystemService(Context.ACTIVITY_SERVICE) as (ActivityManager)
        actManager.getMemoryInfo(memInfo)
        val totalMemory: Long = memInfo.totalMem
        val availableMemory: Long = memInfo.availMem
        val usedMemory: Long = totalMemory - availableMemory
        // Integer division truncates, so 2.9 GB used of 4 GB gives 72.
        val percent: Long = usedMemory * 100L / totalMemory

        memorySizeStatic =
            "Total:" + Formatter.formatFileSize(context, totalMemory) + ", Free:" + Formatter.formatFileSize(
                context,
                availableMemory
            ) + ", Used:" + Formatter.formatFileSize(context, usedMemory) + "(" + percent + "%)"

        var memSize: String = ""

        // Also supplies the pid shown in the CPU log.
        pidArray[0] = Process.myPid()
        var myMemInfo: Array<Debug.MemoryInfo> = actManager.getProcessMemoryInfo(pidArray)
        var totalSize: String = ""
        var pss: Long = 0
        var priDty: Long = 0

        // Only one pid is requested, so pss ends up holding this process's size in bytes.
        for (i in myMemInfo.indices) {
            val mi: Debug.MemoryInfo = myMemInfo[i]
            // totalPss and totalPrivateDirty are in kibibytes; multiplying by 1024 gives bytes for
            // formatFileSize.
            pss = mi.totalPss.toLong() * 1024L;
            totalSize = Formatter.formatFileSize(context, pss);
            priDty = mi.totalPrivateDirty.toLong() * 1024L
            val priDtySize = Formatter.formatFileSize(context, priDty)
            memSize += "Total Pss:$totalSize, Private Dirty:$priDtySize";
        }

        // Only the logging is throttled to 8 seconds; the figures are recomputed on every call.
        if (now - lastRequestTime >= (8 * 1000)) {
            lastRequestTime = now
            AnuLogUtil.d("--- device-memory-info --- $memorySizeStatic")
            AnuLogUtil.d("--- app(${pidArray[0]})-memory-info --- $memSize")
        }
        // Example: 200 MiB of PSS on a 4 GiB device gives about 4%.
        return "Mem-Used:" + Formatter.formatFileSize(context, pss) + "(" + pss * 100L / totalMemory + "%)"
    }

}
