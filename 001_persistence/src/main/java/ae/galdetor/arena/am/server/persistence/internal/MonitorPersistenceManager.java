/*
 * Stores and reads monitoring samples in round-robin database files through rrd4j, under an RRD
 * folder in the working directory. A file must first be built by one of the createHistoryStorage
 * overloads, which define the data sources and a fixed ladder of archives. After that, the store
 * methods open the file from the shared RrdDbPool, write one timestamped sample and release it,
 * and retrieveValues and getStorageMetaData read it back the same way. A file is found either by
 * monitor id and IP, as RRD/<monitorId>/<ip hash>.rrd, or by a path relative to the root folder.
 * The root path is static, so all instances share one tree, and name generation throws
 * IllegalStateException until the constructor has created the root folder.
 */
package ae.galdetor.arena.am.server.persistence.internal;

import ae.galdetor.arena.am.server.persistence.ERrdBackendStorage;
import ae.galdetor.arena.am.server.persistence.IMonitorPersistenceManager;
import ae.galdetor.arena.common.exception.ArenaException;
import ae.galdetor.arena.common.util.Assert;
import ae.galdetor.arena.configurationManager.db.model.EDsType;
import ae.galdetor.arena.configurationManager.db.model.MonitorStorageMetaData;
import ae.galdetor.arena.core.IpAddress;
import ae.galdetor.arena.networkManager.common.activeMonitor.model.RrdDs;
import ae.galdetor.arena.networkManager.common.activeMonitor.rrd.EConsolFunction;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdBackendFactory;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDbPool;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Sample;
import org.rrd4j.core.Util;

public class MonitorPersistenceManager implements IMonitorPersistenceManager {
	
	/**
	 * Every generated or normalized path starts with this value, and getRrdFileFullPath and
	 * generateRRDFileName use a prefix test on it to tell full paths from relative ones.
	 */
	private static String rootDirectory=System.getProperty("user.dir")+File.separator+"RRD";

	/**
	 * addDataSources enforces this cap; the RrdDs overload of createHistoryStorage does not check
	 * it.
	 */
	private static final int MAX_DATA_SOURCES = 60;

	static {
		// Selects the rrd4j backend by name once per class load, before any RrdDb is opened, so
		// every file in the pool uses it.
		RrdBackendFactory.setDefaultFactory("NIO");
	}

	public MonitorPersistenceManager() throws IOException {
		createRootRRDFolder();
	}

	/**
	 * mkdir creates only the last level and its result is ignored, so the working directory must
	 * already exist; rootFolderAvailable is checked later instead.
	 */
	private void createRootRRDFolder() throws IOException {
		File rootDir = new File(rootDirectory);
		if (!rootDir.exists()) {
			rootDir.mkdir();
		}
	}

	/**
	 * Writes the map values by position and returns 0 whenever no exception escapes; IOExceptions
	 * are wrapped in ArenaException.
	 */
	public int storeNewValues(String monitorId, IpAddress ip, Map values,
			Date date) throws ArenaException {
		try {
			store2RRD(generatetRRDFilename(monitorId, ip.toString()),
					values,date);
			return 0;
		} catch (IOException e) {
			throw new ArenaException(e);
		}
	}

	/**
	 * Values are assigned by index in the map's iteration order, so the map must iterate in the
	 * same order as the data sources were defined, for example a LinkedHashMap built in definition
	 * order. A null becomes NaN (unknown), a Number is converted, and any other object is parsed
	 * from its text; a NumberFormatException from that parse is unchecked and is not wrapped.
	 */
	private double[] store2RRD(String rrdName, Map values, Date date)
			throws IOException {
		RrdDbPool pool = RrdDbPool.getInstance();
		// Paths from generatetRRDFilename already start with the root and end in .rrd, so this
		// normalization leaves them unchanged.
		RrdDb rrdDb = pool.requestRrdDb(getRrdFileFullPath(rrdName));
		try {
			Sample sample = rrdDb.createSample();
			sample.setTime(Util.getTimestamp(date));
			int i = 0;
			for (Object entry : values.entrySet()) {
				Map.Entry mapEntry = (Map.Entry) entry;
				final Object val = mapEntry.getValue();
				if (val == null) {
					sample.setValue(i++, Double.NaN);
					continue;
				}
				if (val instanceof Number) {
					sample.setValue(i++, ((Number) val).doubleValue());
					continue;
				}
				// try to parse the String
				sample.setValue(i++, Double.parseDouble(val.toString()));
			}
			return sample.update();
		} finally {
			// The database is released even when setValue or update throws, so the pool's
			// reference count stays balanced.
			pool.release(rrdDb);
		}
	}
	
	
	
	
	
	
	
	
	
/**
 * Unlike store2RRD, values are matched to data sources by name, String.valueOf of each key, so map
 * order does not matter. The returned map pairs every data source name in file order with the
 * matching element of the array from update, for example {in, out} gives in to element 0 and out
 * to element 1. The path is resolved under the root and its parent folders are created if the file
 * is missing.
 */
public Map<String,Number> storeValuesToRRD(String rrdName, Map<Object,Number> values,
			Date date) throws ArenaException {
		Map<String,Number> resultVal = new LinkedHashMap<String, Number>();
		try {

			RrdDbPool pool = RrdDbPool.getInstance();
			RrdDb rrdDb = pool.requestRrdDb(generateRRDFileName(rrdName));
			try {
				Sample sample = rrdDb.createSample();
				sample.setTime(Util.getTimestamp(date));
				for(Map.Entry<Object,Number> entry :values.entrySet()){
					 Number value = entry.getValue();
					if (value == null) {
						sample.setValue(String.valueOf(entry.getKey()), Double.NaN);
					}else{
						sample.setValue(String.valueOf(entry.getKey()), value.doubleValue());
					}
				}
				double[] resultValues =  sample.update();
				String []dsNames = rrdDb.getDsNames();
				for (int j = 0; j < dsNames.length; j++) {
					resultVal.put(dsNames[j], resultValues[j]);
				}

				return resultVal;
			} finally {
				pool.release(rrdDb);
			}
		} catch (IOException e) {
			throw new ArenaException(e);
		}
	}

	
/**
 * Sets one named data source and returns the element of the update result at that source's index.
 * The name is passed to the pool unnormalized, so callers must give the full path.
 */
private double store2RRD(String rrdName, String key, Number value, Date date)
			throws IOException {
		RrdDbPool pool = RrdDbPool.getInstance();
		RrdDb rrdDb = pool.requestRrdDb(rrdName);
		try {
			Sample sample = rrdDb.createSample();
			sample.setTime(Util.getTimestamp(date));
			sample.setValue(key, value.doubleValue());
			double[] result = sample.update();
			return result[rrdDb.getDsIndex(key)];
		} finally {
			pool.release(rrdDb);
		}
	}


	
	public int storeNewValue(String monitorId, IpAddress ip, String key, Number value,
			Date timestamp) throws ArenaException {
		try {
			store2RRD(generatetRRDFilename(monitorId, ip.toString()), key,
					value,timestamp);
			return 0;
		} catch (IOException e) {
			throw new ArenaException(e);
		}

	}

	
	/**
	 * Builds RRD/<monitorId>/<ip.hashCode()>.rrd, for example a hash of -42 gives RRD/m1/-42.rrd.
	 * When the file is absent, it only makes sure the monitor folder exists; the RRD file itself
	 * is created by createHistoryStorage.
	 */
	public String generatetRRDFilename(String monitorId, String ip)
			throws IOException {
		// first test to see if the ".rrd" file name is present
		String rrdParentFolder = getParentFolder(monitorId);
		String rrdFilename = getRRDFilename(monitorId, ip);
		File rrdFile = new File(rrdFilename);
		if (!rrdFile.exists()) {
			// Need to ensure that the archive structure is present also.
			if (!rootFolderAvailable()) {
				throw new IllegalStateException(
						"The Persistance Manager is not initialized properly");
			}
			createParentFolderIfNotPresent(rrdParentFolder);

		}
		return rrdFilename;

	}

	/**
	 * A path already under the root is kept; any other is taken as relative to the root. The .rrd
	 * suffix is added when missing, so "cpu/host1" becomes RRD/cpu/host1.rrd, and RRD/cpu is
	 * created with mkdirs when the file does not exist.
	 */
	private String generateRRDFileName(String rrdPath) throws IOException {
		String rrdParentFolder = getParentFolder();
		String fullPath = rrdPath.startsWith(rootDirectory) ? rrdPath
				: rrdParentFolder + File.separatorChar + rrdPath;
		if (!fullPath.endsWith(".rrd")) {
			fullPath = fullPath + ".rrd";
		}
		File rrdFile = new File(fullPath);
		if (!rrdFile.exists()) {
			// Need to ensure that the archive structure is present also.
			if (!rootFolderAvailable()) {
				throw new IllegalStateException(
						"The Persistance Manager is not initialized properly");
			}

			createPathParentFolderIfNotPresent(fullPath);

		}
		return fullPath;
	}

	private void createPathParentFolderIfNotPresent(String fullPath) {
		// The path always contains a separator here because rootDirectory is prefixed, so
		// lastIndexOf never returns -1.
		String parentPath = fullPath.substring(0, fullPath
				.lastIndexOf(File.separatorChar));
		File file = new File(parentPath);
		if (!file.exists()) {
			file.mkdirs();
		}

	}

	private String getParentFolder(String monitorId) {
		return rootDirectory + File.separator + monitorId;
	}

	private String getParentFolder() {
		return rootDirectory;
	}

	/**
	 * releaseDeviceStorage reuses this so deletion finds the same file that generatetRRDFilename
	 * named.
	 */
	private String getRRDFilename(String monitorId, String ip) {
		return getParentFolder(monitorId) + File.separator + ip.hashCode()
				+ ".rrd";
	}

	private void createParentFolderIfNotPresent(String rrdParentFolder)
			throws IOException {
		File parentFolder = new File(rrdParentFolder);
		if (!parentFolder.exists()) {
			// A single mkdir is enough because the root folder was checked to exist just before.
			parentFolder.mkdir();
		}
	}

	private boolean rootFolderAvailable() {
		return new File(rootDirectory).exists();
	}

	
	/**
	 * This overload does not check whether the file already exists before building a one-source
	 * definition for it. The heartbeat is twice the step, for example 600 s for a 300 s interval.
	 */
	public void createHistoryStorage(String ip, long interval,
			String monitorId, String dsName, Double min, Double max,
			EDsType type, Date date) throws ArenaException {
		try {
			RrdDef rrdDef = createRrdDef(generatetRRDFilename(monitorId, ip),
					date, interval);
			addDataSource(rrdDef, dsName, adapt(type), 2 * interval, min, max);
			createRRDDb(rrdDef);
		} catch (IOException e) {
			throw new ArenaException(e);
		}

	}

	
	public void createHistoryStorage(String ip, long interval,
			String monitorId, Collection<String> dsNames, Double min,
			Double max, EDsType type, Date date) throws ArenaException {

		// Defaults the backend argument to FILE.
		createHistoryStorage(ip, interval, monitorId, dsNames, min, max, type,
				date, ERrdBackendStorage.FILE);
	}

	public void createHistoryStorage(String ip, long interval,
			String monitorId, Collection<String> dsNames, Double min,
			Double max, EDsType type, Date date, ERrdBackendStorage storageBackEnd)
			throws ArenaException {
		try {
			String rrdFile = generatetRRDFilename(monitorId, ip);
			createHistoryStorage(rrdFile, interval, dsNames, min, max, type,
					date);
		} catch (IOException e) {
			throw new ArenaException(e);
		}
	}

	
	/**
	 * Returns early when the file already exists, so an existing definition and its data are kept
	 * even if the requested sources differ. More than 60 names throw IllegalArgumentException,
	 * which is not wrapped in ArenaException.
	 */
	public void createHistoryStorage(String rrdFilePath, long interval,
			Collection<String> dsNames, Double min, Double max, EDsType type,
			Date date) throws ArenaException {
		try {
			Assert.isNotNull(rrdFilePath, "RRD file name shouldn't be null");
			String filePath = getRrdFileFullPath(rrdFilePath);
			if (new File(filePath).exists()) {
				return;
			}
			RrdDef rrdDef = createRrdDef(generateRRDFileName(filePath), date, interval);
			addDataSources(rrdDef, dsNames, adapt(type), 2 * interval, min, max);
			createRRDDb(rrdDef);
		} catch (IOException e) {
			throw new ArenaException(e);
		}
	}

	/**
	 * Null and empty input come back unchanged. Otherwise the suffix is added before the root
	 * prefix, and both steps are skipped when already applied, so calling it twice gives the same
	 * path: "m1/a" becomes RRD/m1/a.rrd.
	 */
	private static String getRrdFileFullPath(String rrd) {
		if (rrd == null || rrd.length() == 0) {
			return rrd;
		}

		String result = rrd;
		if (!rrd.endsWith(".rrd")) {
			result += ".rrd";
		}
		if (!result.startsWith(rootDirectory)) {
			result = rootDirectory + File.separatorChar + result;
		}
		return result;
	}

	
	/**
	 * Fails through Assert on a null path, a null or empty collection or a null date. Each RrdDs
	 * supplies its own type and bounds, all sharing a heartbeat of two intervals.
	 */
	public void createHistoryStorage(String rrdFilePath, long interval,
			Collection<RrdDs> dataSources, Date date) throws ArenaException {
		Assert.isNotNull(rrdFilePath);
		Assert.isNotNull(dataSources);
		Assert.isTrue(!dataSources.isEmpty(),
				"At least one Data source should be prvided");
		Assert.isNotNull(date);

		try {
			String rrdPath = getRrdFileFullPath(rrdFilePath);
			if (new File(rrdPath).exists()) {
				return;
			}

			RrdDef rrdDef = createRrdDef(generateRRDFileName(rrdPath), date,
					interval);
			for (RrdDs rrdDs : dataSources) {
				addDataSource(rrdDef, rrdDs.getDsName(), adapt(rrdDs.getType()),
						2 * interval, rrdDs.getMinValue(), rrdDs.getMaxValue());
			}
			createRRDDb(rrdDef);

		} catch (IOException e) {
			throw new ArenaException(e);
		}

	}

	private void createRRDDb(RrdDef rrdDef) throws IOException {
		// Constructing the database writes the file; closing it at once leaves no handle open, so
		// later pool requests can open it.
		RrdDb rrdDb = new RrdDb(rrdDef);
		rrdDb.close();
	}

	private void addDataSource(RrdDef rrdDef, String dsName, DsType dsType,
			Long heartBeat, Double min, Double max) {
		rrdDef.addDatasource(dsName, dsType, heartBeat, min, max);
	}

	private void addDataSources(RrdDef rrdDef, Collection<String> dsNames,
			DsType dsType, Long heartBeat, Double min, Double max) {
		// Exactly 60 names are accepted; 61 or more throw before any source is added.
		if (MAX_DATA_SOURCES < dsNames.size()) {
			throw new IllegalArgumentException(
					"The maximum number of data sources supported are 60");
		}
		for (String dsName : dsNames) {
			rrdDef.addDatasource(dsName, dsType, heartBeat, min, max);
		}
	}

	
	/**
	 * Unlisted constants fall back to ABSOLUTE; a null type throws NullPointerException from the
	 * switch.
	 */
	private DsType adapt(EDsType type) {
		DsType dsType;
		switch (type) {
		case GAUGE:
			dsType = DsType.GAUGE;
			break;
		case COUNTER:
			dsType = DsType.COUNTER;
			break;
		case DERIVE:
			dsType = DsType.DERIVE;
			break;
		case ABSOLUTE:
			dsType = DsType.ABSOLUTE;
			break;
		default:
			dsType = DsType.ABSOLUTE;
		}
		return dsType;
	}

	private RrdDef createRrdDef(String filename, Date date, long interval)
			throws IOException {
		RrdDef rrdDef = new RrdDef(filename, Util.getTimestamp(date), interval);
		// Integer division: with an interval of 300 s this gives 12 points per hour, 288 per day
		// and 2016 per week. An interval over an hour still counts one point per hour, so every
		// archive keeps at least one step. An interval of 0 throws ArithmeticException.
		int pointsPerHour = (int) Math.max(1, 3600 / interval);
		// With 300 s this adds six archives, one per consolidation function, each keeping 12 raw
		// steps, one hour. The block is skipped when the interval is 1800 s or longer, since
		// pointsPerHour is then 1.
		if (pointsPerHour > 1) {
			rrdDef.addArchive(ConsolFun.MIN, 0.5, 1, pointsPerHour);
			rrdDef.addArchive(ConsolFun.MAX, 0.5, 1, pointsPerHour);
			rrdDef.addArchive(ConsolFun.FIRST, 0.5, 1, pointsPerHour);
			rrdDef.addArchive(ConsolFun.LAST, 0.5, 1, pointsPerHour);
			rrdDef.addArchive(ConsolFun.AVERAGE, 0.5, 1, pointsPerHour);
			rrdDef.addArchive(ConsolFun.TOTAL, 0.5, 1, pointsPerHour);
		}

		// An interval above 43200 s gives at most one point a day and skips the daily tier.
		int pointsPerDay = (int) (86400 / interval);

		// With 300 s each row consolidates 12 steps, one hour, over 24 rows, one day. With 7200 s
		// pointsPerHour is 1, so rows hold single 2-hour steps.
		if (pointsPerDay > 1) {
			rrdDef
					.addArchive(ConsolFun.MIN, 0.5, pointsPerHour, 24);
			rrdDef.addArchive(ConsolFun.MAX, 0.5, pointsPerHour, 24);
			rrdDef.addArchive(ConsolFun.FIRST, 0.5, pointsPerHour,
					24);
			rrdDef.addArchive(ConsolFun.LAST, 0.5, pointsPerHour,
					24);
			rrdDef.addArchive(ConsolFun.AVERAGE, 0.5, pointsPerHour,
					24);
			rrdDef.addArchive(ConsolFun.TOTAL, 0.5, pointsPerHour,
					24);
		}

		int pointsPerWeeks = (int) (604800 / interval);
		// With 300 s each row consolidates 288 steps, one day, kept for 7 rows.
		if (pointsPerWeeks > 1) {
			rrdDef.addArchive(ConsolFun.MIN, 0.5, 24 * pointsPerHour, 7);
			rrdDef.addArchive(ConsolFun.MAX, 0.5, 24 * pointsPerHour, 7);
			rrdDef.addArchive(ConsolFun.FIRST, 0.5, 24 * pointsPerHour,
					7);
			rrdDef
					.addArchive(ConsolFun.LAST, 0.5, 24 * pointsPerHour, 7);
			rrdDef.addArchive(ConsolFun.AVERAGE, 0.5, 24 * pointsPerHour, 7);
			rrdDef.addArchive(ConsolFun.TOTAL, 0.5, 24 * pointsPerHour, 7);
		}

		// This tier and the next are always added. With 300 s a row spans 2016 steps, 604800 s or
		// one week, kept for 30 rows.
		rrdDef.addArchive(ConsolFun.MIN, 0.5, 24 * pointsPerHour * 7,
				30);
		rrdDef.addArchive(ConsolFun.MAX, 0.5, 24 * pointsPerHour * 7,
				30);
		rrdDef.addArchive(ConsolFun.FIRST, 0.5,
				24 * pointsPerHour * 7, 30);
		rrdDef.addArchive(ConsolFun.LAST, 0.5, 24 * pointsPerHour * 7,
				30);
		rrdDef.addArchive(ConsolFun.AVERAGE, 0.5,
				24 * pointsPerHour * 7, 30);
		rrdDef.addArchive(ConsolFun.TOTAL, 0.5, 24 * pointsPerHour * 7,
				30);

		// With 300 s a row spans 60480 steps, thirty weeks, kept for 12 rows. Every archive uses
		// an xff of 0.5, so a row is unknown when more than half of its steps are unknown.
		rrdDef.addArchive(ConsolFun.MIN, 0.5,
				24 * pointsPerHour * 7 * 30, 12);
		rrdDef.addArchive(ConsolFun.MAX, 0.5,
				24 * pointsPerHour * 7 * 30, 12);
		rrdDef.addArchive(ConsolFun.FIRST, 0.5, 24 * pointsPerHour
				* 7 * 30, 12);
		rrdDef.addArchive(ConsolFun.LAST, 0.5, 24 * pointsPerHour * 7
				* 30, 12);
		rrdDef.addArchive(ConsolFun.AVERAGE, 0.5, 24
				* pointsPerHour * 7 * 30, 12);
		rrdDef.addArchive(ConsolFun.TOTAL, 0.5, 24 * pointsPerHour * 7
				* 30, 12);

		return rrdDef;
	}

	
	/**
	 * Deletes the file directly without going through the pool, and ignores delete's result.
	 */
	public void releaseDeviceStorage(String monitorId, String ipAddress)
			throws ArenaException {
		File rrdFile = new File(getRRDFilename(monitorId, ipAddress));
		if (rrdFile.exists()) {
			rrdFile.delete();
		}

	}

	/**
	 * Deletes only the folder's direct entries; File.delete removes a directory only when it is
	 * empty, so the folder stays if any entry could not be deleted.
	 */
	public void releaseMonitorStorage(String monitorId) throws ArenaException {

		File monitorFolder = new File(getParentFolder(monitorId));
		if (!monitorFolder.exists() || !monitorFolder.isDirectory()) {
			return;
		}

		for (File file : monitorFolder.listFiles()) {
			file.delete();
		}

		monitorFolder.delete();

	}

	
	/**
	 * Builds the name from the IP's string form, the same input the store methods use, so reads
	 * find the file they write.
	 */
	public Map<Date, Number> retrieveValues(EConsolFunction function,
			String monitorId, IpAddress ip, String dsName, Date start, Date end)
			throws IOException {

		String rrdName = generatetRRDFilename(monitorId, ip.toString());
		return retrieveValues(function, rrdName, dsName, start, end);
	}

	
	public Map<Date, Number> retrieveValues(EConsolFunction function,
			String rrdPath, String dsName, Date start, Date end)
			throws IOException {
	
		RrdDbPool pool = RrdDbPool.getInstance();
		RrdDb rrdDb = pool.requestRrdDb(getRrdFileFullPath(rrdPath));
		// rrd4j timestamps are in seconds, so both Dates are converted before the fetch is
		// created.
		long startTimeWithoutMilliseconds = Util.getTimestamp(start);
		long endTimeWithoutMilliseconds = Util.getTimestamp(end);
		try {
			FetchRequest request = rrdDb.createFetchRequest(adaptFunction(function),
					startTimeWithoutMilliseconds, endTimeWithoutMilliseconds);
			
			return fetchOneDS(dsName, request);
		} finally {
			pool.release(rrdDb);// give the db back to the pool in all cases
		}

	}

	/**
	 * Any failure while fetching, such as an unknown data source name, yields an empty map instead
	 * of an exception. Unknown points (NaN) are skipped, so gaps appear as missing dates rather
	 * than entries. fetchData runs twice, once for the values and once for the timestamps.
	 */
	private Map<Date, Number> fetchOneDS(String dsName,FetchRequest request) throws IOException {
		double []values=null;
		long[] time=null;
		try{			
		values= request.fetchData().getValues(dsName);
		time = request.fetchData().getTimestamps();
		}catch (Exception e) {
			values=new double[0];
			time=new long[0];
		}
		Map<Date, Number> result = new LinkedHashMap<Date, Number>(values.length);
		
		for (int i = 0; i < time.length; i++) {
			if(Double.isNaN(values[i])) continue;
			result.put(Util.getDate(time[i]), values[i]);
		}
		
		return result;
	}

	/**
	 * Unlisted constants fall back to AVERAGE.
	 */
	private ConsolFun adaptFunction(EConsolFunction function) {
		ConsolFun result;
		switch (function) {
		case AVERAGE:
			result = ConsolFun.AVERAGE;
			break;
		case FIRST:
			result = ConsolFun.FIRST;
			break;
		case LAST:
			result = ConsolFun.LAST;
			break;
		case MIN:
			result = ConsolFun.MIN;
			break;
		case MAX:
			result = ConsolFun.MAX;
			break;
		case TOTAL:
			result = ConsolFun.TOTAL;
			break;
		default:
			result = ConsolFun.AVERAGE;
		}
		return result;
	}

	
	public MonitorStorageMetaData getStorageMetaData(String monitorId, String ip)
			throws IOException {
		String rrdName = generatetRRDFilename(monitorId, ip);
		return getStorageMetaData(rrdName);
	}

	
	/**
	 * The path goes to the pool as given, without the root prefix or suffix, so it must be a full
	 * path.
	 */
	public MonitorStorageMetaData getStorageMetaData(String rrdPath)
			throws IOException {

		RrdDbPool pool = RrdDbPool.getInstance();
		RrdDb rrdDb = pool.requestRrdDb(rrdPath);
		try {
			MonitorStorageMetaData metaData = new MonitorStorageMetaData();
			metaData.setArchiveCounts(rrdDb.getArcCount());
			metaData.setCanonicalPath(rrdDb.getCanonicalPath());
			metaData.setDsCount(rrdDb.getDsCount());
			metaData.setDsNames(rrdDb.getDsNames());
			metaData.setInfo(rrdDb.getInfo());
			// Seconds are scaled to milliseconds and shifted back by 500 ms; a last update at 1000
			// s becomes 999500 ms.
			metaData.setLastUpdatetime(new Date(rrdDb.getLastUpdateTime() * 1000 - 500));
			metaData.setLastValues(rrdDb.getLastDatasourceValues());
			metaData.setLastArchiveTime(new Date(rrdDb
					.getLastArchiveUpdateTime() * 1000 - 500));
			return metaData;
		} finally {
			pool.release(rrdDb);
		}
	}

	
	/**
	 * Results are keyed by data source name in array order; a repeated name overwrites its earlier
	 * entry. A name that cannot be fetched maps to an empty map.
	 */
	public Map<Object, Map<Date, Number>> retrieveValues(EConsolFunction function,
			String monitorId, IpAddress ip, String[] dsName, Date start,
			Date end) throws IOException {
		
		String rrdName = generatetRRDFilename(monitorId, ip.toString());
		RrdDbPool pool = RrdDbPool.getInstance();
		RrdDb rrdDb = pool.requestRrdDb(rrdName);
		long startTimeWithoutMilliseconds = Util.getTimestamp(start);
		long endTimeWithoutMilliseconds = Util.getTimestamp(end);
		Map<Object, Map<Date, Number>> result = new LinkedHashMap<Object, Map<Date, Number>>(
				dsName.length);
		try {
			FetchRequest request = rrdDb.createFetchRequest(adaptFunction(function),
					startTimeWithoutMilliseconds, endTimeWithoutMilliseconds);
					
			
			for (int i = 0; i < dsName.length; i++) {
				Map<Date, Number> dsResult = fetchOneDS(dsName[i], request);// the same request is used for every data source
				result.put(dsName[i], dsResult);
			}

			return result;
		} finally {
			pool.release(rrdDb);
		}
	}

	
	/**
	 * Returns the value recorded for the key, taken from the update result at that source's index.
	 */
	public double storeValue(String monitorId, IpAddress ip, String key, Number value,
			Date timestamp) throws ArenaException {
		
		try {
			return store2RRD(generatetRRDFilename(monitorId, ip.toString()), key,
					value,timestamp);

		} catch (IOException e) {
			throw new ArenaException(e);
		}

	}

	
	/**
	 * The raw map is passed to the three-argument overload below, so values are still written by
	 * position in iteration order.
	 */
	public double[] storeValues(String monitorId, IpAddress ip, Map values,
			Date date) throws ArenaException {
		try {
			return storeValues(generatetRRDFilename(monitorId, ip.toString()),
					values, date);
		} catch (IOException e) {
			throw new ArenaException(e);
		}

	}

	
	public double[] storeValues(String rrdFile, Map<Object,Number> values,
			Date timestamp) throws ArenaException {
		try {
			return store2RRD(rrdFile, values, timestamp);
		} catch (IOException e) {
			throw new ArenaException(e);
		}
	}

	public String getRootPathFile() {
		return rootDirectory;
	}

}
