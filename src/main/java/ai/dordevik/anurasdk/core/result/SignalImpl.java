/*
 * Holds a signal's name, averaged value and channel label, with no setters. The constructor is
 * package-private, so instances are created only inside this package, for example by the analyzer
 * result.
 */
package ai.dordevik.anurasdk.core.result;

import ai.dordevik.anurasdk.core.Signal;

@Deprecated(since = "2.4.0", forRemoval = true)
public class SignalImpl implements Signal {

    private double value;
    private String name;
    private String channelInfo;

    SignalImpl(String name, double value, String channel) {
        this.name = name;
        this.value = value;
        this.channelInfo = channel;
    }

    @Override
    public double getValue() {
        return value;
    }

    @Override
    public long getLongValue() {
        // Math.round rounds half up and returns 0 for NaN; for example, 2.5 becomes 3 and -2.5
        // becomes -2.
        return Math.round(value);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getChannel() {
        return channelInfo;
    }
}
