/*
 * Deprecated Parcelable view of one analysis result. Its getters expose blood pressure, risk
 * probabilities, expression scores, body measures and result bookkeeping. Instances come from
 * createAnalyzerResult, which builds an AnalyzerResultImpl from mid and totalNum. Each of the
 * three string constants equals its own name.
 */
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.core.result.AnalyzerResultImpl;

import android.os.Parcelable;

@Deprecated(since = "2.4.0", forRemoval = true)
public interface AnalyzerResult extends Parcelable {
    String ANALYZER_RESULT = "ANALYZER_RESULT";
    String ANALYZER_RESULT_PATH = "ANALYZER_RESULT_PATH";
    String ANALYZER_RESULT_TOTAL_NUM = "ANALYZER_RESULT_TOTAL_NUM";

    /**
     * Returns a new AnalyzerResultImpl on every call, passing mid and totalNum straight to its
     * constructor.
     */
    static AnalyzerResult createAnalyzerResult(String mid, int totalNum) {
        return new AnalyzerResultImpl(mid, totalNum);
    }

    int getBpDiastolic();

    float getBpHeartAttack();

    float getBpMap();

    float getBpPp();

    float getBpRpp();

    float getBpStroke();

    int getBpSystolic();

    float getBpTau();

    float getCovid19Score();

    float getDbtRiskProb();

    float getDbtRiskProbAvg();

    int getGender();

    float getHba1cRiskProb();

    float getHdltcRiskProb();

    float getHdltcRiskProbAvg();

    float getHeight();

    float getHptRiskProb();

    float getHptRiskProbAvg();

    float getMfbgRiskProb();

    float getTgRiskProb();

    float getTgRiskProbAvg();

    float getWeight();

    float getIRSnr();

    float getRGBSnr();

    float getHealthScore();

    float getRiskScore();

    float getVitalScore();

    float getMentalScore();

    float getPhysioScore();

    float getPhysicalScore();

    float getSnr();

    float getIhbCount();

    float getHrvSdnn();

    float getBpConf();

    float getBpCvd();

    float getBrBp();

    float getVisExprAnger();

    float getVisExprDisgust();

    float getVisExprFear();

    float getVisExprHappiness();

    float getVisExprNeutral();

    float getVisExprSadness();

    float getVisExprSurprise();

    float getVisExprValence();

    /**
     * Valence is offered both as the float above and as this string.
     */
    String getVisExprValenceStr();

    /**
     * Position of this result, read together with getNumberOfResults.
     */
    int getResultIndex();

    boolean isSnrGood();

    /**
     * The temp result file path is the one value this interface lets a caller set, through
     * setTempResultFilePath.
     */
    String getTempResultFilePath();

    void setTempResultFilePath(String filePath);

    String getJsonResult();

    String getMeasurementID();

    int getNumberOfResults();

    int getHeartRate();

    int getAge();

    /**
     * BMI
     *
     * @return The measured body mass index.
     */
    float getBmi();

    /**
     * A Body Shape Index
     *
     * @return The measured A body shape index.
     */
    float getABSI();

    /**
     * Weight hip ratio
     *
     * @return The measured Weight hip ratio.
     */
    float getWHR();

    /**
     * Vage
     *
     * @return The measured Vage.
     */
    float getVage();

    float getMSI();

}
