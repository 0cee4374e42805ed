/*
 * Immutable description of one data source, with its name, type and bounds fixed in the
 * constructor. The tests pass lists of it to createHistoryStorage. The bounds are boxed Doubles,
 * so the constructor also accepts null for either.
 */
package ae.galdetor.arena.networkManager.common.activeMonitor.model;

import ae.galdetor.arena.configurationManager.db.model.EDsType;

/**
 * Description of one RRD data source: its name, type and bounds.
 */
public class RrdDs {

	private final String dsName;
	private final EDsType type;
	private final Double minValue;
	private final Double maxValue;

	public RrdDs(String dsName, EDsType type, Double minValue, Double maxValue) {
		this.dsName = dsName;
		this.type = type;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public String getDsName() {
		return dsName;
	}

	public EDsType getType() {
		return type;
	}

	public Double getMinValue() {
		return minValue;
	}

	public Double getMaxValue() {
		return maxValue;
	}
}
