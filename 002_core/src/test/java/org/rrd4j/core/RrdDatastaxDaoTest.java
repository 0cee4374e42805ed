/*
 * Runs the RrdDatastax DAO against a live Cassandra server. connect opens one shared session and
 * makes two keyspaces, rrd_test and rrd_empty, where only rrd_test gets the table. One test
 * expects building the DAO on rrd_empty to fail validation. The other runs the schema script,
 * empties the table and walks the DAO through create, find, list, update and delete.
 */
package org.rrd4j.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.datastax.oss.driver.api.core.CqlIdentifier;
import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.datastax.oss.driver.api.mapper.MapperException;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs the Cassandra server of cassandra/server.sh running on 127.0.0.1:9042.
 */
public class RrdDatastaxDaoTest {

	/**
	 * Wraps the string's UTF-8 bytes; ByteBuffer equality compares remaining contents, so the
	 * assertions below compare bytes.
	 */
	private static RrdDatastax row(String path, String bytes) {
		RrdDatastax row = new RrdDatastax();
		row.setPath(path);
		row.setRrd(ByteBuffer.wrap(bytes.getBytes(StandardCharsets.UTF_8)));
		return row;
	}

	private static CqlSession session;

	@BeforeClass
	public static void connect() {
		session = CqlSession.builder().addContactPoint(new InetSocketAddress("127.0.0.1", 9042))
				.withLocalDatacenter("datacenter1").build();
		// IF NOT EXISTS keeps repeated runs working on the same server.
		for (String keyspace : new String[] { "rrd_test", "rrd_empty" }) {
			session.execute("CREATE KEYSPACE IF NOT EXISTS " + keyspace
					+ " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
		}
	}

	@AfterClass
	public static void close() {
		session.close();
	}

	@Test
	public void refusesKeyspaceWithoutTheTable() {
		try {
			// Building the DAO validates the entity against the schema, so a keyspace without
			// rrd_datastax throws MapperException here.
			new RrdDatastaxMapperBuilder(session).build().rrdDao(CqlIdentifier.fromCql("rrd_empty"));
			throw new AssertionError("the DAO was built without its table");
		} catch (MapperException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("rrd_datastax does not exist"));
		}
	}

	@Test
	public void createsFindsListsUpdatesAndDeletesRows() throws Exception {
		try (InputStream schema = RrdDatastax.class.getResourceAsStream("/rrd_datastax.cql")) {
			// The script is sent as one statement, run in rrd_test.
			session.execute(SimpleStatement.newInstance(new String(schema.readAllBytes(), StandardCharsets.UTF_8)).setKeyspace("rrd_test"));
			// Emptying the table first means all() below sees only the two rows this test writes.
			session.execute("TRUNCATE rrd_test.rrd_datastax");
			RrdDatastaxDao dao = new RrdDatastaxMapperBuilder(session).build().rrdDao(CqlIdentifier.fromCql("rrd_test"));

			dao.create(row("m/1.rrd", "one"));
			dao.create(row("m/2.rrd", "two"));
			assertEquals(ByteBuffer.wrap("one".getBytes(StandardCharsets.UTF_8)), dao.findByPath("m/1.rrd").getRrd());
			// A path with no row returns null.
			assertNull(dao.findByPath("m/3.rrd"));
			Set<String> paths = new HashSet<String>();
			dao.all().forEach(r -> paths.add(r.getPath()));
			assertEquals(Set.of("m/1.rrd", "m/2.rrd"), paths);

			// Writing an existing path replaces its bytes.
			dao.update(row("m/2.rrd", "new"));
			assertEquals(ByteBuffer.wrap("new".getBytes(StandardCharsets.UTF_8)), dao.findByPath("m/2.rrd").getRrd());
			// Delete takes an entity and uses its path to pick the row.
			dao.delete(row("m/2.rrd", "new"));
			assertNull(dao.findByPath("m/2.rrd"));
		}
	}
}
