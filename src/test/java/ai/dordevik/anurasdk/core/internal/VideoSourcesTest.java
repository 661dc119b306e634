/*
 * Checks the camera and file video sources under Robolectric, each built in the test with its own
 * AnuraCore on the test application, which is closed at the end. The camera test gives its source
 * an adapter that fails every call. The file tests first register a one-track video with
 * ShadowMediaExtractor under a data source: one made from an asset descriptor that covers part of
 * a temporary file, or one made from a plain path. Each test then checks that the source's
 * extractor finds exactly that one track.
 */
package ai.dordevik.anurasdk.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ai.dordevik.anurasdk.camera.CameraAdapter;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.error.AnuraError;

import android.content.res.AssetFileDescriptor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The camera and file video sources over inputs they take from their callers. */
@RunWith(RobolectricTestRunner.class)
public class VideoSourcesTest {

    /**
     * RGBA at 30 fps with sizes 480 and 640; each source in this class is built with it.
     */
    private final VideoFormat format = new VideoFormat(VideoFormat.ColorFormat.RGBA, 30, 480, 640);

    @Test
    public void cameraSourceWhoseAdapterFailedToOpenStartsStopsAndCloses() throws Exception {
        AnuraCore core = new AnuraCore(RuntimeEnvironment.getApplication());
        // A dynamic proxy answers every call on the adapter, whatever its method, with
        // CAMERA_NOT_SUPPORTED, so the adapter fails to open.
        CameraAdapter adapter = (CameraAdapter) Proxy.newProxyInstance(CameraAdapter.class.getClassLoader(),
            new Class<?>[]{CameraAdapter.class}, (proxy, method, args) -> AnuraError.Core.CAMERA_NOT_SUPPORTED);
        List<AnuraError.Core> errors = new ArrayList<>();
        // Errors the source reports arrive through this callback into the list that the last
        // assertion reads.
        CameraSourceImpl source = new CameraSourceImpl("camera", core, format, adapter, errors::add);

        // With an adapter that failed, starting a session leaves the source with no state, and the
        // stop and close after it must still return normally.
        source.sessionStarted("test");
        assertNull(source.getState());
        source.sessionStopped("test", false);
        source.close();
        // Closing drops the source's core reference, and the list shows the adapter's failure was
        // reported exactly once.
        assertNull(source.core);
        assertEquals(List.of(AnuraError.Core.CAMERA_NOT_SUPPORTED), errors);
        core.close();
    }

    @Test
    public void fileSourceReadsOnlyTheAssetDescriptorsPartOfItsFile() throws Exception {
        // A 64-byte zero-filled temporary file, removed when the JVM exits, holds the bytes the
        // asset descriptor points into.
        File file = File.createTempFile("package", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[64]);
        // a 32-byte video stored at offset 16 of the file
        AssetFileDescriptor asset = new AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // The track is registered under the data source built from this same descriptor, so a
        // track count of one shows the extractor was opened on it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(asset), MediaFormat.createVideoFormat("video/raw", 4, 2),
            new byte[32]);
        AnuraCore core = new AnuraCore(RuntimeEnvironment.getApplication());
        // The tests read through setFileSource below, not through this Uri.
        FileVideoSourceImpl source = new FileVideoSourceImpl("file", core, format, Uri.parse("file:///none"));

        // OK and one track mean the source handed the extractor the 32-byte range at offset 16.
        assertEquals(AnuraError.Core.OK, source.setFileSource(asset));
        assertEquals(1, source.videoExtractor.getTrackCount());
        core.close();
    }

    @Test
    public void fileSourceTakesAFilePath() {
        // The track is registered under the path string that setFileSource is then given.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/face.mp4"), MediaFormat.createVideoFormat("video/raw", 4, 2),
            new byte[32]);
        AnuraCore core = new AnuraCore(RuntimeEnvironment.getApplication());
        FileVideoSourceImpl source = new FileVideoSourceImpl("file", core, format, Uri.parse("file:///none"));

        assertEquals(AnuraError.Core.OK, source.setFileSource("/sdcard/face.mp4"));
        assertEquals(1, source.videoExtractor.getTrackCount());
        core.close();
    }
}
