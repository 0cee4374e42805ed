package ae.galdetor.arena.networkManager.common.activeMonitor.rrd;

/**
 * The consolidation function a series is read with.
 */
public enum EConsolFunction {
	AVERAGE, FIRST, LAST, MIN, MAX, TOTAL
}
