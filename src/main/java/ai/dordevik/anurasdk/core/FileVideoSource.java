package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.core.internal.FileVideoSourceImpl;
import ai.dordevik.anurasdk.error.AnuraError;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

/**
 * This VideoSource utilizes URI information to look for the file and attempts to load the file for processing.
 */
public interface FileVideoSource extends VideoSource {
    /**
     * Returns the VideoSource type, so cast to FileVideoSource to call setFileSource.
     */
    static VideoSource createFileVideoSource(String id, Core core, VideoFormat format, Uri uri) {
        return new FileVideoSourceImpl(id, core, format, uri);
    }

    /**
     * The source is either a file path or an asset descriptor.
     */
    AnuraError setFileSource(String path);

    AnuraError setFileSource(AssetFileDescriptor assets);
}
