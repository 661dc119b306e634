package ai.dordevik.anurasdk.core.result;

import ai.dordevik.anurasdk.core.AnalyzerResult;
import ai.dordevik.anurasdk.error.AnuraRuntimeError;
import ai.dordevik.anurasdk.utils.AnuLogUtil;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analyzer result. The results are represented as JSON and are parsed to provide results for making
 * decision.
 */
@Deprecated(since = "2.4.0", forRemoval = true)
public class AnalyzerResultImpl implements AnalyzerResult {

  private static final String TAG = AnalyzerResult.class.getSimpleName();

  private static final String MEASUREMENT_DATA_ID = "MeasurementDataID";
  private static final String MEASUREMENT_ID = "MeasurementID";
  private static final String CHANNELS = "Channels";
  private static final String MULTIPLIER = "Multiplier";
  private static final String DATA = "Data";
  private static final String CHANNEL = "Channel";
  private static final String SNR = "SNR";
  private static final String SNR_19T4 = "SNR_19T4";
  private static final String SNR_19IR = "SNR_19IR";
  private static final String SNR_21IR = "SNR_21IR";
  private static final String SNR_22IR = "SNR_22IR";
  private static final String SNR_23G = "SNR_23G";
  private static final String SNR_23IR = "SNR_23IR";
  private static final String HR_BPM_23IR = "HR_BPM_23IR";
  private static final String HR_BPM = "HR_BPM";
  private static final String HR180_BPM = "HR180_BPM";
  private static final String MSI = "MSI";
  private static final String MENTAL_STRESS_INDEX = "MENTAL_STRESS_INDEX";
  private static final String BP_SYSTOLIC = "BP_SYSTOLIC";
  private static final String BP_DIASTOLIC = "BP_DIASTOLIC";
  private static final String BP_STROKE = "BP_STROKE";
  private static final String BP_HEART_ATTACK = "BP_HEART_ATTACK";
  private static final String BP_CVD = "BP_CVD";
  private static final String BP_PP = "BP_PP";
  private static final String BP_TAU = "BP_TAU";
  private static final String BP_RPP = "BP_RPP";
  private static final String BP_MAP = "BP_MAP";
  private static final String BR_BPM = "BR_BPM";
  private static final String AGE = "AGE";
  private static final String HEIGHT = "HEIGHT_CM";
  private static final String WEIGHT = "WEIGHT";
  private static final String GENDER = "GENDER";
  private static final String BMI_CALC = "BMI_CALC";
  private static final String BMI = "BMI";
  private static final String HEALTH_SCORE = "HEALTH_SCORE";
  private static final String AGE_CARDIOVASCULAR = "AGE_CARDIOVASCULAR";
  private static final String HRV_SDNN = "HRV_SDNN";
  private static final String IHB_COUNT = "IHB_COUNT";
  private static final String BP_MAP_CONF = "BP_MAP_CONF";
  private static final String BP_PP_CONF = "BP_PP_CONF";
  private static final String BP_SYSTOLIC_CONF = "BP_SYSTOLIC_CONF";
  private static final String BP_DIASTOLIC_CONF = "BP_DIASTOLIC_CONF";
  private static final String RISKS_SCORE = "RISKS_SCORE";
  private static final String VITAL_SCORE = "VITAL_SCORE";
  private static final String PHYSIO_SCORE = "PHYSIO_SCORE";
  private static final String PHYSICAL_SCORE = "PHYSICAL_SCORE";
  private static final String MENTAL_SCORE = "MENTAL_SCORE";
  private static final String COVID19_SCORE = "COVID19_SCORE";
  private static final String VIS_EXPR_SURPRISE = "VIS_EXPR_SURPRISE";
  private static final String VIS_EXPR_ANGER = "VIS_EXPR_ANGER";
  private static final String VIS_EXPR_HAPPINESS = "VIS_EXPR_HAPPINESS";
  private static final String VIS_EXPR_FEAR = "VIS_EXPR_FEAR";
  private static final String VIS_EXPR_NEUTRAL = "VIS_EXPR_NEUTRAL";
  private static final String VIS_EXPR_SADNESS = "VIS_EXPR_SADNESS";
  private static final String VIS_EXPR_DISGUST = "VIS_EXPR_DISGUST";
  private static final String VIS_EXPR_VALENCE_ALL = "VIS_EXPR_VALENCE_ALL";
  private static final String WAIST_TO_HEIGHT = "WAIST_TO_HEIGHT";
  private static final String ABSI = "ABSI";
  private static final String HPT_RISK_PROB = "HPT_RISK_PROB";
  private static final String DBT_RISK_PROB = "DBT_RISK_PROB";
  private static final String TG_RISK_PROB = "TG_RISK_PROB";
  private static final String HDLTC_RISK_PROB = "HDLTC_RISK_PROB";
  private static final String HPT_RISK_PROB_AVG = "HPT_RISK_PROB_AVG";
  private static final String DBT_RISK_PROB_AVG = "DBT_RISK_PROB_AVG";
  private static final String TG_RISK_PROB_AVG = "TG_RISK_PROB_AVG";
  private static final String HDLTC_RISK_PROB_AVG = "HDLTC_RISK_PROB_AVG";
  private static final String HBA1C_RISK_PROB = "HBA1C_RISK_PROB";
  private static final String MFBG_RISK_PROB = "MFBG_RISK_PROB";

  /**
   * Rebuilds instances through the private Parcel constructor, which skips JSON parsing and takes
   * every field from the parcel.
   */
  public static final Parcelable.Creator<AnalyzerResultImpl> CREATOR =
      new Parcelable.Creator<AnalyzerResultImpl>() {
        @Override
        public AnalyzerResultImpl createFromParcel(Parcel in) {
          return new AnalyzerResultImpl(in);
        }

        @Override
        public AnalyzerResultImpl[] newArray(int size) {
          return new AnalyzerResultImpl[size];
        }
      };
  private String tempFilePath;
  private int resultNum = -1;
  private String measurementID = null;
  private int heartRate = -1;
  /**
   * Starts at the negative of Integer.MAX_VALUE, converted to float, as a "not measured" marker.
   * irsnr uses the same marker.
   */
  private float rgbsnr = 0 - Integer.MAX_VALUE;
  private float irsnr = 0 - Integer.MAX_VALUE;
  /**
   * Stays NaN until an SNR or SNR_19T4 channel is parsed. isSnrGood depends on this to report a
   * missing SNR as not good.
   */
  private float snr = Float.NaN;
  private float msi = -1;
  private int bpSystolic = -1;
  private int bpDiastolic = -1;
  private float bpStroke = -1;
  private float bpHeartAttack = -1;
  private float bpCvd = -1;
  private float bpPp = -1;
  private float bpTau;
  private float bpRpp = -1;
  private float bpMap;
  private float brBp = -1;
  private int age = -1;
  private float height = -1;
  private float weight = -1;
  private int gender = -1;
  private float bmi = -1;
  private float healthScore = -1;
  private float vAge;
  private float hrvSdnn = -1;
  private float ihbCount = -1;
  private float conAvg;
  private float riskScore;
  private float vitalScore;
  private float physioScore;
  private float physicalScore;
  private float mentalScore;
  private float covid19Score = -1;
  private float visExprAnger;
  private float visExprHappiness;
  private float visExprFear;
  private float visExprNeutral;
  private float visExprSadness;
  private float visExprDisgust;
  private float visExprSurprise;
  private float visExprValence;
  private String visExprValenceStr;
  private float whr = -1;
  private float absi = -1;

  private float hptRiskProb;
  private float dbtRiskProb;
  private float tgRiskProb;
  private float hdltcRiskProb;

  private float hptRiskProbAvg;
  private float dbtRiskProbAvg;
  private float tgRiskProbAvg;
  private float hdltcRiskProbAvg;
  private float hba1cRiskProb;
  private float mfbgRiskProb;
  private final String jsonResult;
  private int resultTotalNum;

  /**
   * Parses result for given json string.
   *
   * <p>throws A Runtime exception when result json is in not correct.
   *
   * @param result JSON result string.
   * @param resultTotalNum number of results expected for a measurement ID.
   */
  public AnalyzerResultImpl(String result, int resultTotalNum) {
    jsonResult = result;
    this.resultTotalNum = resultTotalNum;
    try {
      JSONObject resultJsonObj = new JSONObject(result);
      parse(resultJsonObj);
    } catch (JSONException e) {
      throw new AnuraRuntimeError("Can not create json object.", e);
    }
  }

  /**
   * Returns the mean of the numbers in a Data array, scaled down by the multiplier. For example,
   * Data [100, 200, 300] with multiplier 10 gives 600 / 3 / 10 = 20. An empty array or a
   * multiplier of zero or less returns 0.0 instead of dividing.
   */
  private double getAverageValue(JSONArray jsonArray, double multiplier) {

    // return average of all values in the Data array, divided by the multiplier
    if (jsonArray.length() <= 0) {
      return 0.0;
    }
    double sum;
    if (multiplier <= 0.0) {
      return 0.0;
    }

    sum = 0;
    try {
      for (int i = 0; i < jsonArray.length(); i++) {
        sum = sum + jsonArray.getDouble(i);
      }
    } catch (Exception e) {
      AnuLogUtil.e(TAG, e);
    }

    return sum / (jsonArray.length()) / multiplier;
  }

  /**
   * Returns NaN when the signal key is absent, or when its object or its Data array cannot be
   * read; the error is logged, not thrown. Callers that cast the result to int get 0 from NaN, so
   * an int field cannot tell a missing value from a real zero.
   */
  private double getSignalsDataValue(
      JSONObject channelJsonObject, String signal, double multiplier) {
    double value = Double.NaN;
    if (channelJsonObject.has(signal)) {
      try {
        JSONObject arrayPointsObject = channelJsonObject.getJSONObject(signal);
        JSONArray arrayDataPoints = arrayPointsObject.getJSONArray(DATA);
        value = getAverageValue(arrayDataPoints, multiplier);
      } catch (JSONException e) {
        AnuLogUtil.e(TAG, e);
      }
    }

    return value;
  }

  /**
   * Each value is set only if its channel key is present. Absent channels leave the field at its
   * declared default: -1, NaN, the large negative SNR sentinel, or 0 for fields with no
   * initializer. A missing Channels object returns early and leaves every measurement at its
   * default.
   */
  private void parse(JSONObject resultJsonObj) throws JSONException {
    String measurementDataIdStr;
    double multiplier;
    measurementDataIdStr =
        resultJsonObj.has(MEASUREMENT_DATA_ID)
            ? resultJsonObj.getString(MEASUREMENT_DATA_ID)
            : "";

    // The result index is the text after the first ':' in MeasurementDataID, for example "abc:3"
    // gives 3. With no ':', indexOf returns -1, so the whole string is parsed. A non-numeric
    // suffix throws NumberFormatException, which is not a JSONException and so leaves the
    // constructor unwrapped. A missing or empty ID gives -1.
    resultNum =
        measurementDataIdStr.isEmpty()
            ? -1
            : Integer.parseInt(
                measurementDataIdStr.substring(measurementDataIdStr.indexOf(':') + 1));

    measurementID =
        resultJsonObj.has(MEASUREMENT_ID) ? resultJsonObj.getString(MEASUREMENT_ID) : "";

    // One top-level Multiplier scales every channel in this result. It defaults to 1.0, so channel
    // data without a Multiplier is used as-is.
    multiplier = resultJsonObj.has(MULTIPLIER) ? resultJsonObj.getDouble(MULTIPLIER) : 1.0;

    JSONObject channelsJsonObject =
        resultJsonObj.has(CHANNELS) ? resultJsonObj.getJSONObject(CHANNELS) : null;

    if (channelsJsonObject == null) {
      return;
    }

    // SNR takes priority over SNR_19T4; the second is read only when the first key is absent. If
    // neither is present, snr stays NaN and isSnrGood reports false.
    if (channelsJsonObject.has(SNR)) {
      snr = (float) getSignalsDataValue(channelsJsonObject, SNR, multiplier);
    } else if (channelsJsonObject.has(SNR_19T4)) {
      snr = (float) getSignalsDataValue(channelsJsonObject, SNR_19T4, multiplier);
    }
    if (channelsJsonObject.has(SNR_23G)) {
      rgbsnr = (float) getSignalsDataValue(channelsJsonObject, SNR_23G, multiplier);
    }

    if (channelsJsonObject.has(SNR_23IR)) {
      irsnr = (float) getSignalsDataValue(channelsJsonObject, SNR_23IR, multiplier);
    }
    // HR_BPM takes priority over HR180_BPM. The average is truncated toward zero by the int cast,
    // so 72.9 becomes 72.
    if (channelsJsonObject.has(HR_BPM)) {
      heartRate = (int) getSignalsDataValue(channelsJsonObject, HR_BPM, multiplier);
    } else if (channelsJsonObject.has(HR180_BPM)) {
      heartRate = (int) getSignalsDataValue(channelsJsonObject, HR180_BPM, multiplier);
    }

    // MSI takes priority over MENTAL_STRESS_INDEX. The fallback value is truncated to a whole
    // number before being stored in the float field.
    if (channelsJsonObject.has(MSI)) {
      msi = (float) getSignalsDataValue(channelsJsonObject, MSI, multiplier);
    }else if (channelsJsonObject.has(MENTAL_STRESS_INDEX)) {
      msi = (int) getSignalsDataValue(channelsJsonObject, MENTAL_STRESS_INDEX, multiplier);
    }

    // Systolic and diastolic are rounded up, not truncated, so an average of 119.2 is stored as
    // 120.
    if (channelsJsonObject.has(BP_SYSTOLIC)) {
      bpSystolic =
          (int) Math.ceil(getSignalsDataValue(channelsJsonObject, BP_SYSTOLIC, multiplier));
    }

    if (channelsJsonObject.has(BP_DIASTOLIC)) {
      bpDiastolic =
          (int) Math.ceil(getSignalsDataValue(channelsJsonObject, BP_DIASTOLIC, multiplier));
    }

    if (channelsJsonObject.has(BP_STROKE)) {
      bpStroke = (float) getSignalsDataValue(channelsJsonObject, BP_STROKE, multiplier);
    }

    if (channelsJsonObject.has(BP_HEART_ATTACK)) {
      bpHeartAttack = (float) getSignalsDataValue(channelsJsonObject, BP_HEART_ATTACK, multiplier);
    }

    if (channelsJsonObject.has(BP_CVD)) {
      bpCvd = (float) getSignalsDataValue(channelsJsonObject, BP_CVD, multiplier);
    }

    if (channelsJsonObject.has(BP_PP)) {
      bpPp = (float) getSignalsDataValue(channelsJsonObject, BP_PP, multiplier);
    }

    if (channelsJsonObject.has(BP_TAU)) {
      bpTau = (float) getSignalsDataValue(channelsJsonObject, BP_TAU, multiplier);
    }

    if (channelsJsonObject.has(BP_RPP)) {
      bpRpp = (float) getSignalsDataValue(channelsJsonObject, BP_RPP, multiplier);
    }

    if (channelsJsonObject.has(BP_MAP)) {
      bpMap = (float) getSignalsDataValue(channelsJsonObject, BP_MAP, multiplier);
    }

    if (channelsJsonObject.has(BR_BPM)) {
      brBp = (float) getSignalsDataValue(channelsJsonObject, BR_BPM, multiplier);
    }

    if (channelsJsonObject.has(AGE)) {
      // Age and gender averages are truncated to ints. A missing or unreadable Data array yields 0
      // after the cast, not -1.
      age = (int) getSignalsDataValue(channelsJsonObject, AGE, multiplier);
    }

    if (channelsJsonObject.has(HEIGHT)) {
      height = (float) getSignalsDataValue(channelsJsonObject, HEIGHT, multiplier);
    }

    if (channelsJsonObject.has(WEIGHT)) {
      weight = (float) getSignalsDataValue(channelsJsonObject, WEIGHT, multiplier);
    }

    if (channelsJsonObject.has(GENDER)) {
      gender = (int) getSignalsDataValue(channelsJsonObject, GENDER, multiplier);
    }

    if (channelsJsonObject.has(AGE_CARDIOVASCULAR)) {
      vAge = (float) getSignalsDataValue(channelsJsonObject, AGE_CARDIOVASCULAR, multiplier);
    }

    if (channelsJsonObject.has(BMI)) {
      bmi = (float) getSignalsDataValue(channelsJsonObject, BMI, multiplier);
    }

    // Runs after the BMI branch, so when both BMI and BMI_CALC channels are present, the BMI_CALC
    // average overwrites the BMI value. Moving this block above the BMI block would reverse which
    // channel wins.
    if (channelsJsonObject.has(BMI_CALC)) {
      bmi = (float) getSignalsDataValue(channelsJsonObject, BMI_CALC, multiplier);
    }

    if (channelsJsonObject.has(HEALTH_SCORE)) {
      healthScore = (float) getSignalsDataValue(channelsJsonObject, HEALTH_SCORE, multiplier);
    }

    if (channelsJsonObject.has(HRV_SDNN)) {
      hrvSdnn = (float) getSignalsDataValue(channelsJsonObject, HRV_SDNN, multiplier);
    }

    if (channelsJsonObject.has(IHB_COUNT)) {
      ihbCount = (float) getSignalsDataValue(channelsJsonObject, IHB_COUNT, multiplier);
    }

    if (channelsJsonObject.has(VITAL_SCORE)) {
      vitalScore = (float) getSignalsDataValue(channelsJsonObject, VITAL_SCORE, multiplier);
    }
    if (channelsJsonObject.has(PHYSIO_SCORE)) {
      physioScore = (float) getSignalsDataValue(channelsJsonObject, PHYSIO_SCORE, multiplier);
    }
    if (channelsJsonObject.has(PHYSICAL_SCORE)) {
      physicalScore = (float) getSignalsDataValue(channelsJsonObject, PHYSICAL_SCORE, multiplier);
    }
    if (channelsJsonObject.has(MENTAL_SCORE)) {
      mentalScore = (float) getSignalsDataValue(channelsJsonObject, MENTAL_SCORE, multiplier);
    }

    if (channelsJsonObject.has(RISKS_SCORE)) {
      riskScore = (float) getSignalsDataValue(channelsJsonObject, RISKS_SCORE, multiplier);
    }

    if (channelsJsonObject.has(COVID19_SCORE)) {
      covid19Score = (float) getSignalsDataValue(channelsJsonObject, COVID19_SCORE, multiplier);
    }

    // The confidence average is computed only when all four confidence channels are present. If
    // any one is missing, conAvg stays 0.
    if (channelsJsonObject.has(BP_MAP_CONF)
        && channelsJsonObject.has(BP_PP_CONF)
        && channelsJsonObject.has(BP_SYSTOLIC_CONF)
        && channelsJsonObject.has(BP_DIASTOLIC_CONF)) {
      conAvg =
          (float)
              getConfidenceAvg(
                  getSignalsDataValue(channelsJsonObject, BP_MAP_CONF, multiplier),
                  getSignalsDataValue(channelsJsonObject, BP_PP_CONF, multiplier),
                  getSignalsDataValue(channelsJsonObject, BP_SYSTOLIC_CONF, multiplier),
                  getSignalsDataValue(channelsJsonObject, BP_DIASTOLIC_CONF, multiplier));
    }

    if (channelsJsonObject.has(VIS_EXPR_SURPRISE)) {
      visExprSurprise =
          (float) getSignalsDataValue(channelsJsonObject, VIS_EXPR_SURPRISE, multiplier);
    }

    if (channelsJsonObject.has(VIS_EXPR_ANGER)) {
      visExprAnger = (float) getSignalsDataValue(channelsJsonObject, VIS_EXPR_ANGER, multiplier);
    }

    if (channelsJsonObject.has(VIS_EXPR_HAPPINESS)) {
      visExprHappiness =
          (float) getSignalsDataValue(channelsJsonObject, VIS_EXPR_HAPPINESS, multiplier);
    }

    if (channelsJsonObject.has(VIS_EXPR_FEAR)) {
      visExprFear = (float) getSignalsDataValue(channelsJsonObject, VIS_EXPR_FEAR, multiplier);
    }

    if (channelsJsonObject.has(VIS_EXPR_NEUTRAL)) {
      visExprNeutral =
          (float) getSignalsDataValue(channelsJsonObject, VIS_EXPR_NEUTRAL, multiplier);
    }

    if (channelsJsonObject.has(VIS_EXPR_SADNESS)) {
      visExprSadness =
          (float) getSignalsDataValue(channelsJsonObject, VIS_EXPR_SADNESS, multiplier);
    }

    if (channelsJsonObject.has(VIS_EXPR_DISGUST)) {
      visExprDisgust =
          (float) getSignalsDataValue(channelsJsonObject, VIS_EXPR_DISGUST, multiplier);
    }

    if (channelsJsonObject.has(VIS_EXPR_VALENCE_ALL)) {
      visExprValence =
          (float) getSignalsDataValue(channelsJsonObject, VIS_EXPR_VALENCE_ALL, multiplier);
      // The valence string is the "Channels" entry inside the VIS_EXPR_VALENCE_ALL object, read
      // separately from its numeric average.
      visExprValenceStr = getChannelName(channelsJsonObject, VIS_EXPR_VALENCE_ALL);
    }

    if (channelsJsonObject.has(WAIST_TO_HEIGHT)) {
      whr = (float) getSignalsDataValue(channelsJsonObject, WAIST_TO_HEIGHT, multiplier);
    }

    if (channelsJsonObject.has(ABSI)) {
      absi = (float) getSignalsDataValue(channelsJsonObject, ABSI, multiplier);
    }

    if (channelsJsonObject.has(HPT_RISK_PROB)) {
      this.hptRiskProb =
          (float) getSignalsDataValue(channelsJsonObject, HPT_RISK_PROB, multiplier);
    }

    if (channelsJsonObject.has(DBT_RISK_PROB)) {
      this.dbtRiskProb =
          (float) getSignalsDataValue(channelsJsonObject, DBT_RISK_PROB, multiplier);
    }

    if (channelsJsonObject.has(TG_RISK_PROB)) {
      this.tgRiskProb = (float) getSignalsDataValue(channelsJsonObject, TG_RISK_PROB, multiplier);
    }

    if (channelsJsonObject.has(HDLTC_RISK_PROB)) {
      this.hdltcRiskProb =
          (float) getSignalsDataValue(channelsJsonObject, HDLTC_RISK_PROB, multiplier);
    }

    if (channelsJsonObject.has(HPT_RISK_PROB_AVG)) {
      this.hptRiskProbAvg =
          (float) getSignalsDataValue(channelsJsonObject, HPT_RISK_PROB_AVG, multiplier);
    }

    if (channelsJsonObject.has(DBT_RISK_PROB_AVG)) {
      this.dbtRiskProbAvg =
          (float) getSignalsDataValue(channelsJsonObject, DBT_RISK_PROB_AVG, multiplier);
    }

    if (channelsJsonObject.has(TG_RISK_PROB_AVG)) {
      this.tgRiskProbAvg =
          (float) getSignalsDataValue(channelsJsonObject, TG_RISK_PROB_AVG, multiplier);
    }

    if (channelsJsonObject.has(HDLTC_RISK_PROB_AVG)) {
      this.hdltcRiskProbAvg =
          (float) getSignalsDataValue(channelsJsonObject, HDLTC_RISK_PROB_AVG, multiplier);
    }

    if (channelsJsonObject.has(HBA1C_RISK_PROB)) {
      this.hba1cRiskProb =
          (float) getSignalsDataValue(channelsJsonObject, HBA1C_RISK_PROB, multiplier);
    }

    if (channelsJsonObject.has(MFBG_RISK_PROB)) {
      this.mfbgRiskProb =
          (float) getSignalsDataValue(channelsJsonObject, MFBG_RISK_PROB, multiplier);
    }
  }

  /**
   * Absolute body shape index.
   *
   * @return absolute body shape index
   */
  @Override
  public float getABSI() {
    return absi;
  }

  /**
   * Age.
   *
   * @return age
   */
  @Override
  public int getAge() {
    return age;
  }

  /**
   * Body mass index.
   *
   * @return BMI.
   */
  @Override
  public float getBmi() {
    return bmi;
  }

  /**
   * Average confidence value of BP.
   *
   * @return confidence.
   */
  @Override
  public float getBpConf() {
    return conAvg;
  }

  /**
   * Cardiovascular disease (CVD) risk.
   *
   * @return CVD
   */
  @Override
  public float getBpCvd() {
    return bpCvd;
  }

  /**
   * Diastolic blood pressure measurement.
   *
   * @return diastolic blood pressure
   */
  @Override
  public int getBpDiastolic() {
    return bpDiastolic;
  }

  /**
   * Heart attack risk.
   *
   * @return heart attack risk
   */
  @Override
  public float getBpHeartAttack() {
    return bpHeartAttack;
  }

  /**
   * Mean arterial pressure.
   *
   * @return mean arterial pressure.
   */
  @Override
  public float getBpMap() {
    return bpMap;
  }

  /**
   * Pulse pressure.
   *
   * @return pulse pressure.
   */
  @Override
  public float getBpPp() {
    return bpPp;
  }

  /**
   * Rate pressure product (RPP).
   *
   * @return RPP
   */
  @Override
  public float getBpRpp() {
    return bpRpp;
  }

  /**
   * Relative measurement of the risk of a stroke.
   *
   * @return Relative measurement of the risk of stroke
   */
  @Override
  public float getBpStroke() {
    return bpStroke;
  }

  /**
   * Systolic blood pressure measurement.
   *
   * @return systolic blood pressure
   */
  @Override
  public int getBpSystolic() {
    return bpSystolic;
  }

  /**
   * Blood pressure Time Constant.
   *
   * @return bloodPressure Time Constant.
   */
  @Override
  public float getBpTau() {
    return bpTau;
  }

  /**
   * Breath rate in breaths per minute.
   *
   * @return breath rate in breaths per minute.
   */
  @Override
  public float getBrBp() {
    return brBp;
  }

  /**
   * Covid-19 Score.
   *
   * @return covid-19 score.
   */
  @Override
  public float getCovid19Score() {
    return covid19Score;
  }

  /**
   * Risk of developing diabetes.
   *
   * @return risk of developing diabetes.
   */
  @Override
  public float getDbtRiskProb() {
    return dbtRiskProb;
  }

  /**
   * Average risk of developing diabetes.
   *
   * @return average risk of developing diabetes.
   */
  @Override
  public float getDbtRiskProbAvg() {
    return dbtRiskProbAvg;
  }

  /**
   * Gender.
   *
   * @return gender
   */
  @Override
  public int getGender() {
    return gender;
  }

  /**
   * Risk of having an elevated HbA1c.
   *
   * @return risk of having an elevated HbA1c.
   */
  @Override
  public float getHba1cRiskProb() {
    return hba1cRiskProb;
  }

  /**
   * Risk of having a low HDL-C level.
   *
   * @return risk of having a low HDL-C level.
   */
  @Override
  public float getHdltcRiskProb() {
    return hdltcRiskProb;
  }

  /**
   * Average risk of having a low HDL-C level.
   *
   * @return average risk of having a low HDL-C level.
   */
  @Override
  public float getHdltcRiskProbAvg() {
    return hdltcRiskProbAvg;
  }

  /**
   * Healthscore score from the measurement.
   *
   * @return healthscore
   */
  @Override
  public float getHealthScore() {
    return healthScore;
  }

  /**
   * Get heart rate.
   *
   * @return heart rate
   */
  @Override
  public int getHeartRate() {
    return heartRate;
  }

  /**
   * Height in centimeters (cm).
   *
   * @return height in centimeters (cm)
   */
  @Override
  public float getHeight() {
    return height;
  }

  /**
   * Risk of having hypertension.
   *
   * @return risk of having hypertension.
   */
  @Override
  public float getHptRiskProb() {
    return hptRiskProb;
  }

  /**
   * Average risk of having hypertension.
   *
   * @return average risk of having hypertension.
   */
  @Override
  public float getHptRiskProbAvg() {
    return this.hptRiskProbAvg;
  }

  /**
   * standard deviation of the inter-beat intervals.
   *
   * @return standard deviation of the inter beat intervals.
   */
  @Override
  public float getHrvSdnn() {
    return hrvSdnn;
  }

  /**
   * Get measured infrared signal-noise-ratio (SNR).
   *
   * @return SNR value.
   */
  @Override
  public float getIRSnr() {
    return irsnr;
  }

  /**
   * Get irregular heartbeat (IHB) count.
   *
   * @return number of IHB.
   */
  @Override
  public float getIhbCount() {
    return ihbCount;
  }

  /**
   * Get JSON string result.
   *
   * @return JSON string result.
   */
  @Override
  public String getJsonResult() {
    return jsonResult;
  }

  /**
   * Get MSI.
   *
   * @return MSI.
   */
  @Override
  public float getMSI() {
    return msi;
  }

  /**
   * Gets measurement ID.
   *
   * @return measurement ID.
   */
  @Override
  public String getMeasurementID() {
    return measurementID;
  }

  /**
   * Mental Wellness Score.
   *
   * @return Mental Wellness Score
   */
  @Override
  public float getMentalScore() {
    return mentalScore;
  }

  /**
   * The risk that a blood glucose level is greater than goal value.
   *
   * @return the risk that a blood glucose level is greater than goal value.
   */
  @Override
  public float getMfbgRiskProb() {
    return mfbgRiskProb;
  }

  /**
   * Contains number of expected result.
   *
   * @return number of results
   */
  @Override
  public int getNumberOfResults() {
    // Returns the count passed to the constructor. It is not derived from the JSON content.
    return resultTotalNum;
  }

  /**
   * Physical Wellness Score.
   *
   * @return Physical Wellness Score.
   */
  @Override
  public float getPhysicalScore() {
    return physicalScore;
  }

  /**
   * Physio Wellness Score.
   *
   * @return Physio Wellness Score
   */
  @Override
  public float getPhysioScore() {
    return physioScore;
  }

  /**
   * Get measured RGB signal-noise-ratio (SNR).
   *
   * @return SNR value.
   */
  @Override
  public float getRGBSnr() {
    return rgbsnr;
  }

  /**
   * Result index into a array of values. Also known as progressive result number.
   *
   * @return result index value.
   */
  @Override
  public int getResultIndex() {
    return resultNum;
  }

  /**
   * The total cardiovascular risk.
   *
   * @return the total cardiovascular risk.
   */
  @Override
  public float getRiskScore() {
    return riskScore;
  }

  /**
   * Get measured signal-noise-ratio (SNR).
   *
   * @return SNR value.
   */
  @Override
  public float getSnr() {
    return snr;
  }

  /**
   * Get report path.
   *
   * @return return path of json file that contains results.
   */
  @Override
  public String getTempResultFilePath() {
    return tempFilePath;
  }

  /**
   * Risk of having high triglycerides (TG) value.
   *
   * @return risk of same.
   */
  @Override
  public float getTgRiskProb() {
    return tgRiskProb;
  }

  /**
   * Average risk of having high triglycerides (TG) value.
   *
   * @return risk of same.
   */
  @Override
  public float getTgRiskProbAvg() {
    return tgRiskProbAvg;
  }

  /**
   * Vascular Age.
   *
   * @return vascular Age.
   */
  @Override
  public float getVage() {
    return vAge;
  }

  /**
   * Visual facial expression Anger measurement.
   *
   * @return Anger value.
   */
  @Override
  public float getVisExprAnger() {
    return visExprAnger;
  }

  /**
   * Visual facial expression Disgust measurement.
   *
   * @return Disgust value.
   */
  @Override
  public float getVisExprDisgust() {
    return visExprDisgust;
  }

  /**
   * Visual facial expression Fear measurement.
   *
   * @return Fear value.
   */
  @Override
  public float getVisExprFear() {
    return visExprFear;
  }

  /**
   * Visual facial expression Happiness measurement.
   *
   * @return Happiness value.
   */
  @Override
  public float getVisExprHappiness() {
    return visExprHappiness;
  }

  /**
   * Visual facial expression Neutral measurement.
   *
   * @return Neutral value.
   */
  @Override
  public float getVisExprNeutral() {
    return visExprNeutral;
  }

  /**
   * Visual facial expression Sadness measurement.
   *
   * @return Sadness value.
   */
  @Override
  public float getVisExprSadness() {
    return visExprSadness;
  }

  /**
   * Visual facial expression Surprise measurement.
   *
   * @return Surprise value.
   */
  @Override
  public float getVisExprSurprise() {
    return visExprSurprise;
  }

  /**
   * Visual facial expression Valence measurement.
   *
   * @return Valence value.
   */
  @Override
  public float getVisExprValence() {
    return visExprValence;
  }

  /**
   * Visual facial expression Valence measurement in string representation.
   *
   * @return Valence string representation.
   */
  @Override
  public String getVisExprValenceStr() {
    return visExprValenceStr;
  }

  /**
   * Vital Wellness Score.
   *
   * @return Vital Wellness Score.
   */
  @Override
  public float getVitalScore() {
    return vitalScore;
  }

  /**
   * Waist to height ratio of the measurement.
   *
   * @return WHR
   */
  @Override
  public float getWHR() {
    return whr;
  }

  /**
   * Weight in kilogram (kg).
   *
   * @return weight in kilogram (kg)
   */
  @Override
  public float getWeight() {
    return weight;
  }

  /**
   * Check if the signal quality is sufficient.
   *
   * @return false if signalNoiseRatio is NaN, -100, -90 or -91; true otherwise
   */
  @Override
  public boolean isSnrGood() {
    // NaN means no SNR channel was parsed. The listed values are treated as not good, and any
    // other value counts as good.
    return !Float.isNaN(snr) && snr != -100.0 && snr != -90 && snr != -91;
  }

  /**
   * Store the path of json file which contains results.
   *
   * @param reportPath json file path.
   */
  @Override
  public void setTempResultFilePath(String reportPath) {
    // Stored only on this instance. The path is not written to a Parcel, so a copy rebuilt from a
    // parcel returns null from getTempResultFilePath.
    this.tempFilePath = reportPath;
  }

  /**
   * Content description.
   *
   * @return always 0.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Write parcel.
   *
   * @param dest parcel.
   * @param flags additional flags.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order here is the wire format read back by the Parcel constructor, which must
    // follow it field by field. Fields missing from this list, such as the path set through
    // setTempResultFilePath, come back from the Parcel constructor with their declared initial
    // values.
    dest.writeString(this.jsonResult);
    dest.writeInt(this.resultNum);
    dest.writeInt(this.resultTotalNum);
    dest.writeString(this.measurementID);
    dest.writeInt(this.heartRate);
    dest.writeFloat(this.snr);
    dest.writeFloat(this.rgbsnr);
    dest.writeFloat(this.irsnr);
    dest.writeFloat(this.msi);
    dest.writeInt(this.bpSystolic);
    dest.writeInt(this.bpDiastolic);
    dest.writeFloat(this.bpStroke);
    dest.writeFloat(this.bpHeartAttack);
    dest.writeFloat(this.bpCvd);
    dest.writeFloat(this.bpPp);
    dest.writeFloat(this.bpTau);
    dest.writeFloat(this.bpRpp);
    dest.writeFloat(this.bpMap);
    dest.writeFloat(this.brBp);
    dest.writeInt(this.age);
    dest.writeFloat(this.height);
    dest.writeFloat(this.weight);
    dest.writeInt(this.gender);
    dest.writeFloat(this.vAge);
    dest.writeFloat(this.bmi);
    dest.writeFloat(this.conAvg);
    dest.writeFloat(this.healthScore);
    dest.writeFloat(this.hrvSdnn);
    dest.writeFloat(this.ihbCount);
    dest.writeFloat(this.riskScore);
    dest.writeFloat(this.vitalScore);
    dest.writeFloat(this.physioScore);
    dest.writeFloat(this.physicalScore);
    dest.writeFloat(this.mentalScore);
    dest.writeFloat(this.covid19Score);
    dest.writeFloat(this.visExprAnger);
    dest.writeFloat(this.visExprHappiness);
    dest.writeFloat(this.visExprFear);
    dest.writeFloat(this.visExprNeutral);
    dest.writeFloat(this.visExprSadness);
    dest.writeFloat(this.visExprDisgust);
    dest.writeFloat(this.visExprSurprise);
    dest.writeFloat(this.visExprValence);
    dest.writeString(this.visExprValenceStr);
    dest.writeFloat(this.whr);
    dest.writeFloat(this.absi);
    dest.writeFloat(this.hptRiskProb);
    dest.writeFloat(this.dbtRiskProb);
    dest.writeFloat(this.tgRiskProb);
    dest.writeFloat(this.hdltcRiskProb);
    dest.writeFloat(this.hptRiskProbAvg);
    dest.writeFloat(this.dbtRiskProbAvg);
    dest.writeFloat(this.tgRiskProbAvg);
    dest.writeFloat(this.hdltcRiskProbAvg);
    dest.writeFloat(this.hba1cRiskProb);
    dest.writeFloat(this.mfbgRiskProb);
  }

  /**
   * Returns the string stored under "Channels" inside the given signal's object. It returns an
   * empty string when the signal is absent or that entry cannot be read; read errors are logged,
   * not thrown.
   */
  private String getChannelName(JSONObject channelsJsonObject, String signal) {
    String name = "";

    if (channelsJsonObject.has(signal)) {
      try {
        name = channelsJsonObject.getJSONObject(signal).getString(CHANNELS);
      } catch (Exception e) {
        AnuLogUtil.e(TAG, e);
      }
    }
    AnuLogUtil.d(TAG, "singal " + name);
    return name;
  }

  /**
   * Reads fields in exactly the order writeToParcel writes them. Parcel values carry no names, so
   * adding, removing or reordering a field on one side without the other shifts every later value
   * into the wrong field.
   */
  private AnalyzerResultImpl(Parcel in) {
    this.jsonResult = in.readString();
    this.resultNum = in.readInt();
    this.resultTotalNum = in.readInt();
    this.measurementID = in.readString();
    this.heartRate = in.readInt();
    this.snr = in.readFloat();
    this.rgbsnr = in.readFloat();
    this.irsnr = in.readFloat();
    this.msi = in.readFloat();
    this.bpSystolic = in.readInt();
    this.bpDiastolic = in.readInt();
    this.bpStroke = in.readFloat();
    this.bpHeartAttack = in.readFloat();
    this.bpCvd = in.readFloat();
    this.bpPp = in.readFloat();
    this.bpTau = in.readFloat();
    this.bpRpp = in.readFloat();
    this.bpMap = in.readFloat();
    this.brBp = in.readFloat();
    this.age = in.readInt();
    this.height = in.readFloat();
    this.weight = in.readFloat();
    this.gender = in.readInt();
    this.vAge = in.readFloat();
    this.bmi = in.readFloat();
    this.conAvg = in.readFloat();
    this.healthScore = in.readFloat();
    this.hrvSdnn = in.readFloat();
    this.ihbCount = in.readFloat();
    this.riskScore = in.readFloat();
    this.vitalScore = in.readFloat();
    this.physioScore = in.readFloat();
    this.physicalScore = in.readFloat();
    this.mentalScore = in.readFloat();
    this.covid19Score = in.readFloat();
    this.visExprAnger = in.readFloat();
    this.visExprHappiness = in.readFloat();
    this.visExprFear = in.readFloat();
    this.visExprNeutral = in.readFloat();
    this.visExprSadness = in.readFloat();
    this.visExprDisgust = in.readFloat();
    this.visExprSurprise = in.readFloat();
    this.visExprValence = in.readFloat();
    this.visExprValenceStr = in.readString();
    this.whr = in.readFloat();
    this.absi = in.readFloat();
    this.hptRiskProb = in.readFloat();
    this.dbtRiskProb = in.readFloat();
    this.tgRiskProb = in.readFloat();
    this.hdltcRiskProb = in.readFloat();
    this.hptRiskProbAvg = in.readFloat();
    this.dbtRiskProbAvg = in.readFloat();
    this.tgRiskProbAvg = in.readFloat();
    this.hdltcRiskProbAvg = in.readFloat();
    this.hba1cRiskProb = in.readFloat();
    this.mfbgRiskProb = in.readFloat();
  }

  /**
   * Plain mean of the four confidence values, for example 0.8, 0.6, 0.9 and 0.7 give 3.0 / 4 =
   * 0.75. A NaN in any argument makes the result NaN.
   */
  private double getConfidenceAvg(double mapConf, double ppConf, double systolicConf, double diastolicConf) {
    double sum = diastolicConf;
    sum = sum + mapConf;
    sum = sum + ppConf;
    sum = sum + systolicConf;
    return sum / 4;

  }
}
