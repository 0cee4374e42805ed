/*
 * Checks RRDMemoryHandler with one counter and one gauge data source. One test keeps an instance's
 * RRD in memory, stores two samples and expects the computed rate and gauge, then expects an
 * unknown instance to be refused. The other uses the NIO backend, expects a file under the
 * persistence manager's root, and expects releaseResources to delete it.
 */
package ae.galdetor.arena.am.server.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ae.galdetor.arena.am.server.persistence.internal.MonitorPersistenceManager;
import ae.galdetor.arena.common.exception.ArenaException;
import ae.galdetor.arena.configurationManager.db.model.EDsType;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RRDMemoryHandlerTest {

	/**
	 * The keys built by values() must match these data source names.
	 */
	private static final List<MonitoredPropertyDataSource> DATA_SOURCES = List.of(
			new MonitoredPropertyDataSource("in", 0, "in", "ifInOctets", EDsType.COUNTER),
			new MonitoredPropertyDataSource("load", 1, "load", "cpuLoad", EDsType.GAUGE));

	private static Map<String, Number> values(Number in, Number load) {
		Map<String, Number> map = new LinkedHashMap<String, Number>();
		map.put("in", in);
		map.put("load", load);
		return map;
	}

	@Test
	public void storesValuesPerInstanceInMemory() throws Exception {
		RRDMemoryHandler handler = new RRDMemoryHandler(DATA_SOURCES, ERrdBackendStorage.MEMORY);
		handler.createRRDDef("memory/eth0", 60, "eth0", false);
		long now = System.currentTimeMillis();

		Map<String, Number> first = handler.storeValues("eth0", values(1000, 5), new Date(now));
		// A counter has no earlier reading on its first update, so its rate is NaN while the gauge
		// keeps its 5.
		assertTrue(Double.isNaN(first.get("in").doubleValue()));
		assertEquals(5d, first.get("load"));
		// 60 s later the counter gives (1600 - 1000) / 60 = 10 and the gauge returns 7.
		assertEquals(Map.of("in", 10d, "load", 7d), handler.storeValues("eth0", values(1600, 7), new Date(now + 60000)));
		try {
			// Only eth0 was defined, so eth1 must raise ArenaException.
			handler.storeValues("eth1", values(1, 1), new Date(now + 120000));
			throw new AssertionError("an unknown instance was accepted");
		} catch (ArenaException expected) {
		}
		handler.releaseResources(ERrdBackendStorage.MEMORY);
	}

	@Test
	public void releaseResourcesDeletesTheFiles() throws Exception {
		// The root is taken from a manager, because the test expects the NIO file under that same
		// folder.
		String root = new MonitorPersistenceManager().getRootPathFile();
		RRDMemoryHandler handler = new RRDMemoryHandler(DATA_SOURCES, ERrdBackendStorage.NIO);
		handler.createRRDDef("realtime/eth0", 60, "eth0", true);
		File file = new File(root, "realtime/eth0.rrd");
		assertTrue(file.exists());

		handler.releaseResources(ERrdBackendStorage.NIO);
		assertFalse(file.exists());
	}
}
