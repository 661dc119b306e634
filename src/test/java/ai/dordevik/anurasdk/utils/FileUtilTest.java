package ai.dordevik.anurasdk.utils;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Log lines written to the log file on FileUtil's own thread. */
public class FileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aLineThatCannotBeWrittenDoesNotKillTheLoggingThread() throws Exception {
        File outputDir = folder.newFolder();
        // a file where the log folder should go, so the log file cannot be made
        new File(outputDir, "AnuraCoreSDKLogs").createNewFile();
        CountDownLatch died = new CountDownLatch(1);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The logging thread is FileUtil's own, so any thread that dies is counted.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.countDown());
        try {
            FileUtil.INSTANCE.initializeLogSavePath(outputDir.getPath());
            // This write cannot make the log file, and the failure must stay inside the logging
            // thread.
            FileUtil.INSTANCE.saveLogToSDCard("E", "tag", "line");

            // No thread may die within 2 s of the failed write.
            assertFalse(died.await(2, TimeUnit.SECONDS));
        } finally {
            // Restored even when the assertion fails, so later tests keep the old handler.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
