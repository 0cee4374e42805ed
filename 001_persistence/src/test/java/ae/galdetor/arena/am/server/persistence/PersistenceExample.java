/*
 * Runs the persistence library end to end and prints each result. It creates a ping history
 * storage for one device, stores three gauge samples, reads them back with their metadata and
 * copies the RRD file's bytes before releasing the storage. It then feeds a real-time memory
 * handler, and finally stores those copied bytes as a row in a local Cassandra keyspace through
 * the mapper DAO. The steps depend on their order: the file must be read before it is released.
 */
package ae.galdetor.arena.am.server.persistence;

import ae.galdetor.arena.am.server.persistence.internal.MonitorPersistenceManager;
import ae.galdetor.arena.configurationManager.db.model.EDsType;
import ae.galdetor.arena.configurationManager.db.model.MonitorStorageMetaData;
import ae.galdetor.arena.core.IpAddress;
import ae.galdetor.arena.networkManager.common.activeMonitor.rrd.EConsolFunction;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.rrd4j.core.RrdDatastax;
import org.rrd4j.core.RrdDatastaxDao;
import org.rrd4j.core.RrdDatastaxMapperBuilder;

/**
 * The README's example: the library used as the monitor's other parts use it. The Cassandra part
 * needs the server of cassandra/server.sh running on 127.0.0.1:9042.
 */
public class PersistenceExample {

	public static void main(String[] args) throws Exception {
		// First, before anything else opens an RRD: it sets rrd4j's default backend.
		MonitorPersistenceManager manager = new MonitorPersistenceManager();
		// Drops the milliseconds within the minute and goes back 60 minutes; for example
		// 1700000065000 ms gives 28333334 minutes, minus 60 is 28333274, times 60000 is
		// 1699996440000. The updates at start plus whole minutes then fall on the 60 second step.
		long start = (System.currentTimeMillis() / 60000 - 60) * 60000;
		IpAddress ip = new IpAddress("192.0.2.10");
		// Step 60 s, two gauge data sources bounded to 0 through 1000, starting at the aligned
		// time.
		manager.createHistoryStorage(ip.toString(), 60, "ping", List.of("rtt", "loss"), 0d, 1000d, EDsType.GAUGE, new Date(start));
		for (int i = 1; i <= 3; i++) {
			Map<Object, Number> values = new LinkedHashMap<Object, Number>();
			values.put("rtt", 10 * i);
			values.put("loss", i - 1);
			// Gauges come back unchanged: rtt 10, 20, 30 and loss 0, 1, 2 for i = 1, 2, 3.
			System.out.println("storeValues -> " + Arrays.toString(manager.storeValues("ping", ip, values, new Date(start + i * 60000))));
		}
		System.out.println("retrieveValues(rtt) -> " + manager.retrieveValues(EConsolFunction.AVERAGE, "ping", ip, "rtt", new Date(start), new Date(start + 180000)));
		MonitorStorageMetaData meta = manager.getStorageMetaData("ping", ip.toString());
		System.out.println("metadata -> " + meta.getCanonicalPath() + " " + Arrays.toString(meta.getDsNames()) + " last " + Arrays.toString(meta.getLastValues()));
		// Read now, because releaseDeviceStorage deletes this file.
		byte[] rrdBytes = Files.readAllBytes(Path.of(meta.getCanonicalPath()));
		manager.releaseDeviceStorage("ping", ip.toString());

		RRDMemoryHandler handler = new RRDMemoryHandler(List.of(
				new MonitoredPropertyDataSource("in", 0, "in", "ifInOctets", EDsType.COUNTER),
				new MonitoredPropertyDataSource("load", 1, "load", "cpuLoad", EDsType.GAUGE)), ERrdBackendStorage.MEMORY);
		handler.createRRDDef("realtime/eth0", 60, "eth0", false);
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			Map<String, Number> values = new LinkedHashMap<String, Number>();
			// in takes 1000, 1600 and 3400, so the counter gives NaN first, then (1600 - 1000) /
			// 60 = 10, then (3400 - 1600) / 60 = 30; load is stored as 5, 6, 7.
			values.put("in", 1000 + 600 * i * i);
			values.put("load", 5 + i);
			System.out.println("real-time storeValues -> " + handler.storeValues("eth0", values, new Date(now + i * 60000)));
		}
		handler.releaseResources(ERrdBackendStorage.MEMORY);

		try (CqlSession session = CqlSession.builder().addContactPoint(new InetSocketAddress("127.0.0.1", 9042))
				.withLocalDatacenter("datacenter1").build();
				InputStream schema = RrdDatastax.class.getResourceAsStream("/rrd_datastax.cql")) {
			// IF NOT EXISTS lets the example run again against the same server.
			session.execute("CREATE KEYSPACE IF NOT EXISTS arena WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
			// The table script is sent as one statement with arena as its keyspace, and it must
			// run before the DAO is built, since building checks that the table exists.
			session.execute(SimpleStatement.newInstance(new String(schema.readAllBytes(), StandardCharsets.UTF_8)).setKeyspace("arena"));
			RrdDatastaxDao dao = new RrdDatastaxMapperBuilder(session).build().rrdDao(CqlIdentifier.fromCql("arena"));
			RrdDatastax row = new RrdDatastax();
			// The row key is ping/ followed by the address string.
			row.setPath("ping/" + ip);
			row.setRrd(ByteBuffer.wrap(rrdBytes));
			dao.create(row);
			// The printed count is the number of bytes read back for the path, which matches
			// rrdBytes when the row round-trips intact.
			System.out.println("Cassandra row " + row.getPath() + " -> " + dao.findByPath(row.getPath()).getRrd().remaining() + " bytes");
		}
	}
}
