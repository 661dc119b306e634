/*
 * Round-trips an AnalyzerResultImpl through an Android Parcel and checks that the copy keeps the
 * three SNR values and the heart rate parsed from its JSON.
 */
package ai.dordevik.anurasdk.core.result;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyzerResultImplTest {

    @Test
    public void parcelledCopyKeepsRgbAndIrSnr() {
        // The three SNR channels carry different values, 4, 3 and 2, so each getter is tied to one
        // channel: SNR_23G gives the RGB SNR and SNR_23IR the IR SNR.
        AnalyzerResultImpl result = new AnalyzerResultImpl("{\"MeasurementID\":\"m1\",\"MeasurementDataID\":\"m1:2\","
                + "\"Channels\":{\"SNR\":{\"Data\":[4]},\"SNR_23G\":{\"Data\":[3]},\"SNR_23IR\":{\"Data\":[2]},"
                + "\"HR_BPM\":{\"Data\":[70]}}}", 5);
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // The write left the position at the end, so reading starts only after rewinding to 0.
        parcel.setDataPosition(0);
        AnalyzerResultImpl copy = AnalyzerResultImpl.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(3f, copy.getRGBSnr(), 0f);
        assertEquals(2f, copy.getIRSnr(), 0f);
        assertEquals(4f, copy.getSnr(), 0f);
        assertEquals(70, copy.getHeartRate());
    }
}
