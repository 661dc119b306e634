/*
 * Wraps one analyzer JSON result. The constructor logs the string and parses it once, pulling the
 * result index, measurement ID, top-level multiplier and channels object into fields. Signals are
 * not precomputed: each getSignal call reads the named channel, averages its Data array and
 * divides the average by a multiplier. Parcelling writes only the raw JSON and the total count,
 * and the parcel constructor runs parse again to rebuild the other fields.
 */
package ai.dordevik.anurasdk.core.result;

import ai.dordevik.anurasdk.core.AnalyzerResult2;
import ai.dordevik.anurasdk.core.Signal;
import ai.dordevik.anurasdk.error.AnuraRuntimeError;
import ai.dordevik.anurasdk.utils.AnuLogUtil;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated(since = "2.4.0", forRemoval = true)
public class AnalyzerResult2Impl implements AnalyzerResult2 {

    private static final String TAG = AnalyzerResult2Impl.class.getSimpleName();
    private static final String MEASUREMENT_DATA_ID = "MeasurementDataID";
    private static final String MEASUREMENT_ID = "MeasurementID";
    private static final String MULTIPLIER = "Multiplier";
    private static final String CHANNELS = "Channels";
    private static final String DATA = "Data";
    private static final String CHANNEL = "Channel";

    private final String jsonResult;

    /**
     * Stays -1 when the result has no usable measurement data ID.
     */
    private int resultNum = -1;
    private String measurementID = null;

    private double multiplier;

    private JSONObject channels;

    private int resultTotalNum;

    /**
     * File path of the saved data for this result. Can be null.
     */
    private String tempFilePath;

    /**
     * Constructor for this result class.
     * @param jsonResult json input.
     * @param resultTotalNum number of results.
     */
    public AnalyzerResult2Impl(String jsonResult, int resultTotalNum) {
        AnuLogUtil.d(TAG,"jsonResult: " + jsonResult);
        this.jsonResult = jsonResult;
        this.resultTotalNum = resultTotalNum;
        parse();
    }

    /**
     * Returns the mean divided by mul; for example, [2, 4, 6] with mul 2 gives 12 / 3 / 2 = 2.0.
     * An empty array, or a mul of zero or below, gives 0.0, and a non-numeric element gives NaN.
     */
    private double getAverageValue(JSONArray array, double mul) {
        if (array.length() > 0 && !(mul <= 0)) {
            double sum = 0.0;
            try {
                for (int i = 0; i < array.length(); i++) {
                    sum += array.getDouble(i);
                }
                return sum / array.length() / mul;
            } catch (Exception e) {
                AnuLogUtil.e(TAG, e);
                return Double.NaN;
            }
        } else {
            return 0.0;
        }
    }

    /**
     * A missing channels object or unknown signal name yields NaN with an empty channel string. A
     * JSON error, such as a missing Data array, also yields NaN but keeps any channel string read
     * before the error.
     */
    private Signal getSignalFromJsonObject(JSONObject jsonObject, String signalName) {
        Signal result;
        JSONObject channel;
        if (jsonObject != null && jsonObject.has(signalName)) {
            double mul;
            String channelInfo = "";
            try {
                channel = jsonObject.getJSONObject(signalName);
                JSONArray data = channel.getJSONArray(DATA);
                // find out multiplier in and attached to channel
                // then find it in this result layer
                // and lastly sets to 1
                if (channel.has(MULTIPLIER)) {
                    mul = channel.getDouble(MULTIPLIER);
                } else {
                    mul = multiplier;
                }

                if (channel.has(CHANNEL)) {
                    channelInfo = channel.getString(CHANNEL);
                }

                result = new SignalImpl(signalName, getAverageValue(data, mul), channelInfo);
            } catch (JSONException e) {
                AnuLogUtil.e(TAG, e);
                result = new SignalImpl(signalName, Double.NaN, channelInfo);
            }
        } else {
            result = new SignalImpl(signalName, Double.NaN, "");
        }
        return result;
    }

    /**
     * Parsing the json result into components of the analyzer result.
     */
    private void parse() {
        try {
            final JSONObject res;
            res = new JSONObject(jsonResult);

            String measurementDataID = null;
            if (res.has(MEASUREMENT_DATA_ID)) {
                measurementDataID = res.getString(MEASUREMENT_DATA_ID);
            }
            // The index is the integer after the first colon; for example, "abc:7" gives 7. With
            // no colon, indexOf returns -1, so the whole string is parsed and "12" gives 12. A
            // missing or empty ID gives -1. A non-numeric suffix throws NumberFormatException,
            // which the JSONException catch below does not wrap.
            resultNum =
                    (measurementDataID == null || measurementDataID.isEmpty()) ? -1 :
                    Integer.parseInt(
                            measurementDataID.substring(measurementDataID.indexOf(':') + 1));

            if (res.has(MEASUREMENT_ID)) {
                measurementID = res.getString(MEASUREMENT_ID);
            } else {
                measurementID = null;
            }

            if (res.has(MULTIPLIER)) {
                multiplier = res.getDouble(MULTIPLIER);
            } else {
                multiplier = 1;
            }
            if (res.has(CHANNELS)) {
                channels = res.getJSONObject(CHANNELS);
            } else {
                channels = null;
            }
        } catch (JSONException e) {
            // Malformed JSON or a field of the wrong type comes out of the constructor as an
            // unchecked error.
            throw new AnuraRuntimeError("Can not parse json result.", e);
        }
    }

    @Override
    public String getJsonResult() {
        return jsonResult;
    }

    @Override
    public String getMeasurementID() {
        return measurementID;
    }

    @Override
    public int getNumberOfResults() {
        return resultTotalNum;
    }

    @Override
    public int getResultIndex() {
        return resultNum;
    }

    @Override
    public String getTempResultFilePath() {
        return tempFilePath;
    }

    @Override
    public void setTempResultFilePath(String tempResultFilePath) {
        this.tempFilePath = tempResultFilePath;
    }

    @Override
    public Signal getSignal(String signalID) {
        return getSignalFromJsonObject(channels, signalID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these two values are written, in the order the parcel constructor reads them.
        // tempFilePath is not written, so a result rebuilt from a parcel has it null.
        dest.writeString(jsonResult);
        dest.writeInt(resultTotalNum);
    }

    private AnalyzerResult2Impl(Parcel source) {
        jsonResult = source.readString();
        resultTotalNum = source.readInt();
        parse();
    }

    /**
     * Android uses this creator to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<AnalyzerResult2Impl> CREATOR = new Parcelable.Creator<AnalyzerResult2Impl>() {
        @Override
        public AnalyzerResult2Impl createFromParcel(Parcel source) {
            return new AnalyzerResult2Impl(source);
        }

        @Override
        public AnalyzerResult2Impl[] newArray(int size) {
            return new AnalyzerResult2Impl[size];
        }
    };
}
