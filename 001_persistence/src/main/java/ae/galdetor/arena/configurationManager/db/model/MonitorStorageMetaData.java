/*
 * Mutable holder for what a history storage reports: its canonical path, data source count and
 * names, archive count, last update and archive times, and last values. Callers fill it through
 * the setters and read it back, as getStorageMetaData's results are read in the tests; no field is
 * checked against or derived from another.
 */
package ae.galdetor.arena.configurationManager.db.model;

import java.util.Date;

/**
 * What a history storage holds: its path, data sources, archives and last update.
 */
public class MonitorStorageMetaData {

	private int archiveCounts;
	private String canonicalPath;
	private int dsCount;
	private String[] dsNames;
	private String info;
	private Date lastUpdatetime;
	private double[] lastValues;
	private Date lastArchiveTime;

	public int getArchiveCounts() {
		return archiveCounts;
	}

	public void setArchiveCounts(int archiveCounts) {
		this.archiveCounts = archiveCounts;
	}

	public String getCanonicalPath() {
		return canonicalPath;
	}

	public void setCanonicalPath(String canonicalPath) {
		this.canonicalPath = canonicalPath;
	}

	public int getDsCount() {
		return dsCount;
	}

	public void setDsCount(int dsCount) {
		this.dsCount = dsCount;
	}

	/**
	 * The array is returned as stored, not copied, so a caller's changes show through in this
	 * object.
	 */
	public String[] getDsNames() {
		return dsNames;
	}

	/**
	 * Keeps the caller's array itself; later changes to it change this metadata too.
	 */
	public void setDsNames(String[] dsNames) {
		this.dsNames = dsNames;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public Date getLastUpdatetime() {
		return lastUpdatetime;
	}

	public void setLastUpdatetime(Date lastUpdatetime) {
		this.lastUpdatetime = lastUpdatetime;
	}

	public double[] getLastValues() {
		return lastValues;
	}

	public void setLastValues(double[] lastValues) {
		this.lastValues = lastValues;
	}

	public Date getLastArchiveTime() {
		return lastArchiveTime;
	}

	public void setLastArchiveTime(Date lastArchiveTime) {
		this.lastArchiveTime = lastArchiveTime;
	}
}
