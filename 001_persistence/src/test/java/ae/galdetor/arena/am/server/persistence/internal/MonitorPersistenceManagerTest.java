/*
 * Exercises MonitorPersistenceManager against real files under its root folder. It covers creating
 * history storages per device or per path, storing values, and reading back the computed values,
 * series and metadata, then deleting storages. Each test gets a fresh manager, and setUp first
 * removes the storages of monitors m, cpu and rates, so files left by an earlier run cannot change
 * a result. Times come from at(), which counts seconds from one fixed, minute-aligned instant.
 */
package ae.galdetor.arena.am.server.persistence.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ae.galdetor.arena.configurationManager.db.model.EDsType;
import ae.galdetor.arena.configurationManager.db.model.MonitorStorageMetaData;
import ae.galdetor.arena.core.IpAddress;
import ae.galdetor.arena.networkManager.common.activeMonitor.model.RrdDs;
import ae.galdetor.arena.networkManager.common.activeMonitor.rrd.EConsolFunction;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class MonitorPersistenceManagerTest {

	/**
	 * 1700000040000 / 60000 = 28333334 exactly, so T0 is minute-aligned and at(60), at(120) and so
	 * on fall on the 60 second steps the storages use.
	 */
	private static final long T0 = 1700000040000L;
	private static final String IP = "10.0.0.1";

	private MonitorPersistenceManager manager;

	@Before
	public void setUp() throws Exception {
		manager = new MonitorPersistenceManager();
		for (String monitor : new String[] { "m", "cpu", "rates" }) {
			manager.releaseMonitorStorage(monitor);
		}
	}

	private static Date at(int seconds) {
		// The long literal keeps the product out of int overflow, which would start beyond 2147483
		// seconds.
		return new Date(T0 + seconds * 1000L);
	}

	/**
	 * Pairs alternate key and value, and insertion order is kept. An odd count fails at pairs[i +
	 * 1], and a value that is not a Number fails the cast.
	 */
	private static Map<Object, Number> values(Object... pairs) {
		Map<Object, Number> map = new LinkedHashMap<Object, Number>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], (Number) pairs[i + 1]);
		}
		return map;
	}

	private void createDevice() throws Exception {
		manager.createHistoryStorage(IP, 60, "m", List.of("cpu", "mem"), 0d, 1000d, EDsType.GAUGE, at(0));
	}

	@Test
	public void createsDeviceStorageAndReadsItsMetaData() throws Exception {
		createDevice();
		// This overload takes a single data source name instead of a list.
		manager.createHistoryStorage("10.0.0.2", 60, "m", "load", 0d, 100d, EDsType.GAUGE, at(0));

		MonitorStorageMetaData meta = manager.getStorageMetaData("m", IP);
		assertEquals(2, meta.getDsCount());
		assertArrayEquals(new String[] { "cpu", "mem" }, meta.getDsNames());
		// Looking up by canonical path reaches the same storage as looking up by monitor and
		// address.
		assertEquals(2, manager.getStorageMetaData(meta.getCanonicalPath()).getDsCount());
		assertArrayEquals(new String[] { "load" }, manager.getStorageMetaData("m", "10.0.0.2").getDsNames());
	}

	@Test
	public void createsStorageAtPathUnderRoot() throws Exception {
		manager.createHistoryStorage("cpu/host1", 60, List.of("user"), 0d, 100d, EDsType.COUNTER, at(0));
		manager.createHistoryStorage("cpu/host2", 60, List.of(new RrdDs("sys", EDsType.GAUGE, 0d, 100d)), at(0));

		String root = manager.getRootPathFile();
		assertTrue(new File(root, "cpu/host1.rrd").exists());
		manager.createHistoryStorage("cpu/host4", 7200, List.of("user"), 0d, 100d, EDsType.GAUGE, at(0));
		assertTrue(new File(root, "cpu/host4.rrd").exists());
		assertArrayEquals(new String[] { "sys" }, manager.getStorageMetaData(root + "/cpu/host2.rrd").getDsNames());
		try {
			// An empty collection must be refused with IllegalArgumentException before any file is
			// written.
			manager.createHistoryStorage("cpu/host3", 60, List.<RrdDs>of(), at(0));
			throw new AssertionError("an empty collection of data sources was accepted");
		} catch (IllegalArgumentException expected) {
			assertFalse(new File(root, "cpu/host3.rrd").exists());
		}
	}

	@Test
	public void storesDeviceValuesAndReadsThemBack() throws Exception {
		createDevice();
		IpAddress ip = new IpAddress(IP);
		// Gauge values within bounds come back unchanged.
		assertArrayEquals(new double[] { 10, 1 }, manager.storeValues("m", ip, values("cpu", 10, "mem", 1), at(60)), 0);
		assertArrayEquals(new double[] { 20, 2 }, manager.storeValues("m", ip, values("cpu", 20, "mem", 2), at(120)), 0);
		// storeNewValues returns an int, which this test expects to be 0.
		assertEquals(0, manager.storeNewValues("m", ip, values("cpu", 30, "mem", 3), at(180)));

		// There is one sample per step, so AVERAGE yields the stored values themselves, keyed by
		// the step times.
		Map<Date, Number> cpu = manager.retrieveValues(EConsolFunction.AVERAGE, "m", ip, "cpu", at(0), at(180));
		assertEquals(Map.of(at(60), 10d, at(120), 20d, at(180), 30d), cpu);
		Map<Object, Map<Date, Number>> both = manager.retrieveValues(EConsolFunction.MAX, "m", ip,
				new String[] { "cpu", "mem" }, at(0), at(180));
		assertEquals(Map.of(at(60), 1d, at(120), 2d, at(180), 3d), both.get("mem"));
		assertEquals(cpu, both.get("cpu"));
	}

	@Test
	public void storesValuesByPath() throws Exception {
		manager.createHistoryStorage("cpu/host1", 60, List.of("user"), 0d, 100d, EDsType.COUNTER, at(0));
		// The counter's first update has no earlier reading, giving NaN; the second gives (1600 -
		// 1000) / 60 = 10.
		assertTrue(Double.isNaN(manager.storeValues("cpu/host1", values("user", 1000), at(60))[0]));
		assertArrayEquals(new double[] { 10 }, manager.storeValues("cpu/host1", values("user", 1600), at(120)), 0);
		// Only at(120) appears, the one step with a known rate.
		assertEquals(Map.of(at(120), 10d),
				manager.retrieveValues(EConsolFunction.AVERAGE, "cpu/host1", "user", at(0), at(120)));
	}

	@Test
	public void storesValuesByDataSourceName() throws Exception {
		manager.createHistoryStorage("cpu/host2", 60, List.of("sys", "idle"), 0d, 100d, EDsType.GAUGE, at(0));
		// Only idle is given. Sample starts every value as NaN, so sys comes back NaN, and the
		// keys follow the file's order rather than the map's.
		Map<String, Number> result = manager.storeValuesToRRD("cpu/host2", values("idle", 80), at(60));
		assertEquals(List.of("sys", "idle"), List.copyOf(result.keySet()));
		assertTrue(Double.isNaN(result.get("sys").doubleValue()));
		assertEquals(80d, result.get("idle"));
	}

	@Test
	public void storesOneValueAndReturnsThatDataSourcesValue() throws Exception {
		createDevice();
		IpAddress ip = new IpAddress(IP);
		// storeValue returns the value computed for the named data source, here the gauge's 512.
		assertEquals(512, manager.storeValue("m", ip, "mem", 512, at(60)), 0);
		assertEquals(0, manager.storeNewValue("m", ip, "cpu", 5, at(120)));
		// At at(60) only mem was set, leaving cpu NaN, so LAST yields just the at(120) point.
		assertEquals(Map.of(at(120), 5d), manager.retrieveValues(EConsolFunction.LAST, "m", ip, "cpu", at(0), at(120)));
	}

	@Test
	public void updateComputesRatesBoundsAndHeartbeat() throws Exception {
		manager.createHistoryStorage("rates/dev", 60, List.of(new RrdDs("c", EDsType.COUNTER, 0d, 1e6),
				new RrdDs("w", EDsType.COUNTER, 0d, 1e6), new RrdDs("d", EDsType.DERIVE, -100d, 100d),
				new RrdDs("a", EDsType.ABSOLUTE, 0d, 100d), new RrdDs("g", EDsType.GAUGE, 0d, 100d)), at(0));
		// This is the first update, 60 s after creation. The counters and derive have no earlier
		// value and give NaN, absolute gives 600 / 60 = 10, and the gauge's 150 exceeds its max of
		// 100, so it gives NaN.
		double[] first = manager.storeValues("rates/dev", values("c", 1000, "w", 4294967000L, "d", 1000, "a", 600, "g", 150), at(60));
		assertArrayEquals(new double[] { Double.NaN, Double.NaN, Double.NaN, 10, Double.NaN }, first, 0);
		// c gives (1600 - 1000) / 60 = 10. w fell from 4294967000 to 304, so the diff of
		// -4294966696 plus 2^32 is 600, giving 10. d gives (400 - 1000) / 60 = -10, within its
		// -100 bound. a gives 60 / 60 = 1, and g gives 50.
		double[] second = manager.storeValues("rates/dev", values("c", 1600, "w", 304, "d", 400, "a", 60, "g", 50), at(120));
		assertArrayEquals(new double[] { 10, 10, -10, 1, 50 }, second, 0);
		// 480 seconds since the last update is past the heartbeat, so every data source gives NaN;
		// without that, c's (1700 - 1600) / 480 would be in bounds.
		double[] late = manager.storeValues("rates/dev", values("c", 1700, "w", 400, "d", 500, "a", 60, "g", 50), at(600));
		assertArrayEquals(new double[] { Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN }, late, 0);
	}

	@Test
	public void releasesDeviceAndMonitorStorage() throws Exception {
		createDevice();
		manager.createHistoryStorage("10.0.0.2", 60, "m", "load", 0d, 100d, EDsType.GAUGE, at(0));
		File monitorFolder = new File(manager.getRootPathFile(), "m");
		// A device's file is named after the hash code of its address string and sits inside the
		// monitor's folder.
		File device = new File(monitorFolder, IP.hashCode() + ".rrd");
		assertTrue(device.exists());

		manager.releaseDeviceStorage("m", IP);
		assertFalse(device.exists());
		// Only the other device's storage remains.
		assertEquals(1, monitorFolder.list().length);
		manager.releaseMonitorStorage("m");
		// Releasing the monitor removes its folder together with what is left in it.
		assertFalse(monitorFolder.exists());
	}
}
