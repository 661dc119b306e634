/*
 * Deprecated, slimmer Parcelable result that returns values by signal id through getSignal instead
 * of one getter per value. createAnalyzerResult builds an AnalyzerResult2Impl from mid and
 * totalNum, and the other methods repeat AnalyzerResult's bookkeeping.
 */
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.core.result.AnalyzerResult2Impl;

import android.os.Parcelable;

@Deprecated(since = "2.4.0", forRemoval = true)
public interface AnalyzerResult2 extends Parcelable {
    String ANALYZER_RESULT = "ANALYZER_RESULT";
    String ANALYZER_RESULT_PATH = "ANALYZER_RESULT_PATH";
    String ANALYZER_RESULT_TOTAL_NUM = "ANALYZER_RESULT_TOTAL_NUM";

    static AnalyzerResult2 createAnalyzerResult(String mid, int totalNum) {
        return new AnalyzerResult2Impl(mid, totalNum);
    }

    Signal getSignal(String signalID);


    String getTempResultFilePath();

    void setTempResultFilePath(String filePath);

    String getJsonResult();

    String getMeasurementID();

    int getNumberOfResults();

    int getResultIndex();
}
