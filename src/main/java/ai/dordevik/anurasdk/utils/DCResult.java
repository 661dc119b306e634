/*
 * Read-only per-channel image statistics (DC, deviation, entropy, over-exposure for R, G, B),
 * overall brightness and a validity flag.
 */
package ai.dordevik.anurasdk.utils;

public interface DCResult {
    float getBlueDC();

    float getBrightness();

    float getDeviationB();

    float getDeviationG();

    float getDeviationR();

    float getEntropyB();

    float getEntropyG();

    float getEntropyR();

    float getGreenDC();

    float getOverExpoB();

    float getOverExpoG();

    float getOverExpoR();

    float getRedDC();

    boolean isValid();
}
