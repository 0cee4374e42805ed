package org.rrd4j.core;

import java.io.IOException;
import java.util.Arrays;

import org.rrd4j.DsType;

/**
 * One update of an RRD: a time and one value per data source. It stands in front of the rrd4j
 * jar's class of the same name, so RrdDb.createSample() creates it, and its update() returns what
 * the update computed for each data source.
 */
public class Sample {

	private static final double MAX_32_BIT = Math.pow(2, 32);
	private static final double MAX_64_BIT = Math.pow(2, 64);

	private final RrdDb parentDb;
	private long time;
	private final double[] values;

	Sample(RrdDb parentDb, long time) throws IOException {
		this.parentDb = parentDb;
		this.time = time;
		this.values = new double[parentDb.getDsCount()];
		clearValues();
	}

	private void clearValues() {
		Arrays.fill(values, Double.NaN);
	}

	public Sample setValue(String dsName, double value) throws IOException {
		return setValue(parentDb.getDsIndex(dsName), value);
	}

	public Sample setValue(int i, double value) {
		values[i] = value;
		return this;
	}

	public double[] getValues() {
		return values;
	}

	public long getTime() {
		return time;
	}

	public Sample setTime(long time) {
		this.time = time;
		return this;
	}

	/**
	 * Stores this sample and clears its values for reuse.
	 *
	 * @return per data source, in the file's order, the value this update gives it before
	 *         consolidation: NaN when unknown, out of bounds or past the heartbeat
	 */
	public double[] update() throws IOException {
		// Computed before store, which overwrites each data source's last value and time.
		long seconds = time - parentDb.getLastUpdateTime();
		double[] result = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = computeValue(parentDb.getDatasource(i), seconds, values[i]);
		}
		parentDb.store(this);
		clearValues();
		return result;
	}

	private static double computeValue(Datasource ds, long seconds, double value) throws IOException {
		if (seconds > ds.getHeartbeat()) {
			return Double.NaN;
		}
		double last = ds.getLastValue();
		double result;
		DsType type = ds.getType();
		if (type == DsType.GAUGE) {
			result = value;
		} else if (type == DsType.ABSOLUTE) {
			result = value / seconds;
		} else {
			double diff = value - last;
			if (type == DsType.COUNTER && diff < 0) {
				diff += MAX_32_BIT;
				if (diff < 0) {
					diff += MAX_64_BIT - MAX_32_BIT;
				}
			}
			result = diff / seconds;
		}
		if (ds.getMinValue() > result || ds.getMaxValue() < result) {
			return Double.NaN;
		}
		return result;
	}
}
