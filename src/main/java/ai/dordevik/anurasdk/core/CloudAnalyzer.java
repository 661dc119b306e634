package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.core.internal.CloudAnalyzerImpl;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.network.DeepFXClient;

import android.os.Handler;

/**
 * This is the Cloud-based processing, result provider Interface. It is a result generating DfxPipeListener.
 */
public interface CloudAnalyzer extends DfxPipeListener {
    /**
     * The analyzer is itself a DfxPipeListener, so register it on the DfxPipe to feed it chunks.
     */
    static CloudAnalyzer createCloudAnalyzer(Core core, DeepFXClient deepFXClient, CloudAnalyzerListener listener) {
        return new CloudAnalyzerImpl(core, deepFXClient, listener);
    }

    /**
     * mid identifies the measurement; the three-argument form also gives a measurement id to use.
     */
    AnuraError startAnalyzing(String path, String mid);

    AnuraError startAnalyzing(String path, String measureID, String mid);

    AnuraError stopAnalyzing();

    /**
     * Replaces the handler on which work and callbacks run.
     */
    void setNewHandler(Handler newHandler);
}
