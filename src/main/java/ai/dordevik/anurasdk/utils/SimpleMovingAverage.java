/*
 * Keeps a running sum over the last period values. Each append adds the new value and, once more
 * than period are held, subtracts and drops the oldest. With period 3, appending 1, 2, 3, 4 leaves
 * a sum of 9 and a mean of 3.
 */
package ai.dordevik.anurasdk.utils;

import java.util.LinkedList;
import java.util.Queue;

public class SimpleMovingAverage {

	private double sum;
	private final int period;
	private final Queue<Double> dataset;

	public SimpleMovingAverage(int period) {
		Assertions.checkArgument(period > 0, "Period of moving average should be bigger than 0!");

		this.dataset = new LinkedList<>();
		this.period = period;
	}

	public void appendData(double value) {
		sum += value;
		dataset.add(value);
		if (dataset.size() > period) {
			sum -= dataset.poll();
		}
	}

	public double getMean() {
		return sum / period;
	}

}
