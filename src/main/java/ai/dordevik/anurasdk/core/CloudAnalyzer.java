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
     * studyID names the study and partnerID the partner; the three-argument form also gives a
     * profile id.
     */
    AnuraError startAnalyzing(String studyID, String partnerID);

    AnuraError startAnalyzing(String studyID, String partnerID, String profileID);

    AnuraError stopAnalyzing();

    /**
     * Replaces the handler on which work and callbacks run.
     */
    void setNewHandler(Handler newHandler);
}
