package ai.dordevik.anurasdk.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Using a frequency map to support the smoothing of the reasons from the constraint manager.
 * Smoothing is just extracting the most frequent element of the reasons in a {@link ArrayList} object.
 */
@Deprecated(since = "2.4.0", forRemoval = true)
public class RollingConstraintAverager {

    private int reasonSpan;                                 ///< span of constraint tracking

    private int element;                                    ///< element of {@link ArrayList}

    private ArrayList<Integer> reasonValues = new ArrayList<>();        ///< reason array

    private long logIndex = 0;

    private static String TAG = "RollingConstraintAverager";

    /**
     * Using map to induce the frequency of the elements in the reason {@link ArrayList} object
     * @param array reason {@link ArrayList} object of integers
     * @return the most frequent element in the reason {@link ArrayList} object
     */
    private int getMostFrequentElement(ArrayList<Integer> array) {
        // Ties are resolved by HashMap iteration order, because >= lets a later equal count
        // replace an earlier one.
        HashMap<Integer, Integer> freqMap = new HashMap<>();
        int maxFrequncy = 1;
        // An empty list returns 0, which cannot be told apart from a real reason of 0.
        int mostFrequntElem = 0;
        for (int jCounter = 0; jCounter < array.size(); jCounter++)
        {
            int element = array.get(jCounter);
            if(freqMap.containsKey(element))
                freqMap.put(element, freqMap.get(element)+1);
            else
                freqMap.put(element, 1);
        }
        for (Map.Entry<Integer, Integer> entry : freqMap.entrySet())
        {
            if (entry.getValue() >= maxFrequncy)
            {
                mostFrequntElem = entry.getKey();
                maxFrequncy = entry.getValue();
            }
        }
        // The log runs on every 30th call where some value repeats, so the logging rate does not
        // flood.
        if (maxFrequncy > 1 && logIndex++ % 30 == 0) {
            AnuLogUtil.v(TAG, "The most frequent element : " + mostFrequntElem + " Its frequency :" + maxFrequncy);
        }
        return mostFrequntElem;
    }

    /**
     * Adding a reason, dropping the oldest one once the span is exceeded
     * @param reason reason value to add
     */
    public void addReasonValue(int reason) {
        reasonValues.add(reason);

        // Only one element is removed per call, so lowering the span shrinks the list gradually.
        // With a span of 0 or less, each add removes the oldest entry, keeping one.
        if (reasonValues.size() > reasonSpan && !reasonValues.isEmpty()) {
            reasonValues.remove(0);
        }
    }

    /**
     * Clear the collected reasons
     */
    public void clearReason() {
        reasonValues.clear();
    }

    /**
     * Public interface for accessing the smoothed reason
     * @return the most frequent reasons
     */
    public int getMaxOccurred() {
        return getMostFrequentElement(reasonValues);
    }

    /**
     * Public interface for accessing the setter of the span
     * @param value of the span
     */
    public void setReasonSpan(int value) {
        reasonSpan = value;
    }
}
