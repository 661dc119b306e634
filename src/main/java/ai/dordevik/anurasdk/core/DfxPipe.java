/*
 * A VideoPipe that turns frames into chunks for the DFX library and relays them to
 * DfxPipeListeners. Both factories build a DfxPipeImpl. Collection runs between startCollect and
 * stopCollect.
 */
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.core.entity.MeasurementQuestionnaire;
import ai.dordevik.anurasdk.core.internal.DfxPipeImpl;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.dfx.DFXFactory;

import android.os.Handler;

import java.util.Map;

/**
 * This is the DeepAffex SDK, VideoSource-to-DfxPipeListener processing and result relay class Interface.
 * It processes the video frames into DFX SDK readable Chunks.
 */
public interface DfxPipe extends VideoPipe {
    /**
     * Runs the pipe on core.getDfxHandler(); the overload below takes a Handler chosen by the
     * caller instead.
     */
    static DfxPipe createDfxPipe(String id, Core core, VideoFormat format, DFXFactory dfxFactory, String dfxVersion, DfxPipeListener... listeners) {
        return new DfxPipeImpl(id, core, format, dfxFactory, dfxVersion, core.getDfxHandler(), listeners);
    }

    static DfxPipe createDfxPipe(String id, Core core, VideoFormat format, DFXFactory dfxFactory, String dfxVersion, Handler handler, DfxPipeListener... listeners) {
        return new DfxPipeImpl(id, core, format, dfxFactory, dfxVersion, handler, listeners);
    }

    AnuraError updateRuntimeConfig();

    /**
     * Collection can start either from a questionnaire object or from a plain map of string
     * properties.
     */
    AnuraError startCollect(MeasurementQuestionnaire questionnaire);

    AnuraError startCollect(Map<String, String> propertyBag);

    AnuraError stopCollect();
}
