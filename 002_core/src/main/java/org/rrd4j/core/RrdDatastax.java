package org.rrd4j.core;

import com.datastax.oss.driver.api.mapper.annotations.Entity;
import com.datastax.oss.driver.api.mapper.annotations.PartitionKey;

import java.nio.ByteBuffer;

/**
 * One RRD row of table rrd_datastax: the RRD's bytes, keyed by its path.
 */
@Entity
public class RrdDatastax {

	@PartitionKey
	private String path;

	private ByteBuffer rrd;

	public RrdDatastax() {
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public ByteBuffer getRrd() {
		return rrd;
	}

	public void setRrd(ByteBuffer rrd) {
		this.rrd = rrd;
	}
}
