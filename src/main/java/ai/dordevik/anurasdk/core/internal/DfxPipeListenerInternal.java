/*
 * Adds a raw-frame callback to DfxPipeListener, with an empty default so implementers can ignore
 * it.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.core.DfxPipeListener;
import ai.dordevik.dfx.Collector;
import ai.dordevik.dfx.Frame;

interface DfxPipeListenerInternal extends DfxPipeListener {

  default void onDfxFrame(Frame frame, Collector collector) {}

}
